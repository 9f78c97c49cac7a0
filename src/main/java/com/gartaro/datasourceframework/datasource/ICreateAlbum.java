package com.gartaro.datasourceframework.datasource;

import com.gartaro.datasourceframework.assets.CommonFolder;

/**
 * Receives the outcome of {@link CommonDatasource#createAlbum}.
 */
public interface ICreateAlbum {

    /**
     * @param album: the album that was asked for, with albumId set to the service's new id.
     */
    void onCreated(CommonFolder album);

    void onError(String errorMessage);
}
