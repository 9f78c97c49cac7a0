/*
 * A list entry that is a header, a choose-folder row or a normal folder row, with optional
 * subtitle and folder.
 */
package com.gartaro.schoolcam.model;

public class FolderItem {
    public enum ItemType {
        HEADER, CHOOSE_FOLDER, NORMAL_FOLDER
    }

    public String title, subtitle;
    public UserFolder folder;
    public ItemType type;

    public FolderItem(String title, ItemType type) {
        this.title = title;
        this.type = type;
    }
}
