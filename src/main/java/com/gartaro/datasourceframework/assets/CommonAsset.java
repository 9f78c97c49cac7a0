package com.gartaro.datasourceframework.assets;

/**
 * Base of every file and folder handed out by a data source. type() tells the two kinds apart.
 */
public abstract class CommonAsset {

    public enum AssetType {
        FILE,
        FOLDER
    }

    public String originDataSourceID; // id of the data source the asset comes from

    public abstract AssetType type();

}
