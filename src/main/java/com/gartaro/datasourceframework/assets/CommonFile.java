/*
 * Describes one file as a plain record whose public fields data sources and callers read and write
 * directly; type() reports FILE so code holding a CommonAsset can tell files from folders.
 */
package com.gartaro.datasourceframework.assets;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CommonFile extends CommonAsset {

    /**
     * Each constant carries a fixed int code, from 0 for UNKNOWN through 8 for AUDIO, which
     * getValue() returns.
     */
    public enum FileType {
        UNKNOWN(0),
        PHOTO(1),
        VIDEO(2),
        PDF(3),
        SPREADSHEET(4),
        DOCUMENT(5),
        ZIP(6),
        PRESENTATION(7),
        AUDIO(8);

        private final int value;
        FileType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public String assetId; // DataSource specific id
    public String filename; // name with extension
    public String largeImageURL;
    public String mediumImageURL;
    public String smallImageURL;
    public String thumbnailImageURL;
    public long fileSize; // Number of bytes in the file
    public FileType assetType;
    public String mimeType; // Data type of the file, e.g. image/png
    public ArrayList representations;
    public CommonFolder photoAlbum;
    public ArrayList parents;
    public boolean online;
    public boolean editable;
    public String caption;
    public HashMap metadata;
    public Date modifiedDate;
    public ArrayList tagsArray;
    public int index;
    public Date dateTaken;
    public int duration;
    public float latitude;
    public float longitude;
    public float width;
    public float height;

    /**
     * Returns FILE whichever fields are set.
     */
    @Override
    public AssetType type() {
        return AssetType.FILE;
    }

}
