/*
 * Describes one folder or album as a plain record with public fields; type() reports FOLDER.
 */
package com.gartaro.datasourceframework.assets;

import java.util.List;

public class CommonFolder extends CommonAsset {

    public String albumId;
    public String albumName;
    public int    photoCount;
    /**
     * DropboxDataSource fills this as an ancestor chain that starts with the folder itself, and
     * its createAlbum builds the new path from the first entry.
     */
    public List<CommonFolder> parents;
    public String parentId;
    public boolean isEditable;
    public boolean isLocked;
    public boolean isProtected;
    public boolean isShared;
    public boolean isVirtual;
    public Object coverImage;
    public int albumIndex;
    public int privacyType;

    @Override
    public AssetType type() {
        return AssetType.FOLDER;
    }

}
