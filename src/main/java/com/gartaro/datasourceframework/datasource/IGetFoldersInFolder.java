package com.gartaro.datasourceframework.datasource;

import com.gartaro.datasourceframework.assets.CommonFolder;

import java.util.List;

/**
 * Receives the folders found in a folder by {@link CommonDatasource#getFoldersInFolders}.
 */
public interface IGetFoldersInFolder {

    void onResult(List<CommonFolder> folders);

    void onError(String errorMessage);
}
