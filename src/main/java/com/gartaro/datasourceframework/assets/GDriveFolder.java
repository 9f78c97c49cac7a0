/*
 * Adds a share link and paging tokens to the folder record, and overrides toString to print a
 * multi-line summary of the id, name, source, count and flags.
 */
package com.gartaro.datasourceframework.assets;

public class GDriveFolder extends CommonFolder {

    public String shareURLString;
    public Object [] pagingTokens;

    @Override
    public String toString() {
        return "id = " + albumId + "\n" +
                " name = " + albumName + "\n" +
                " originDataSourceID = " + originDataSourceID + "\n" +
                " photoCount = " + photoCount + "\n" +
                " isEditable = " + isEditable + "\n" +
                " isVirtual = " + isVirtual + "\n" +
                " isEditable = " + isEditable;
    }

}
