package com.gartaro.datasourceframework.datasource;

import android.net.Uri;

import com.gartaro.datasourceframework.assets.CommonFile;
import com.gartaro.datasourceframework.assets.CommonFolder;

/**
 * Base for each storage service. Folder listing and album creation deliver their results through
 * callbacks, which the implementations here call on the calling thread before returning.
 */
public abstract class CommonDatasource {

    /**
     * The id is the concrete class name, so every instance of the same data source class reports
     * the same id.
     */
    public String getDatasourceId() {
        return this.getClass().getName();
    }

    public abstract CommonFolder getRootFolder();

    /**
     * Fetch the folders contained in a folder.
     *
     * @param folder: album/folder to retrieve the albums and folders
     * @param onResult: callback when a list of
     *                  {@link CommonFolder} is
     *                  received
     */
    public abstract void getFoldersInFolders(CommonFolder folder, IGetFoldersInFolder onResult);

    /**
     * Upload the {commonFile} param to an album of a service
     *
     * @param commonFile: the file being uploaded
     * @param filePath: {@link Uri} of the local file in the
     *                  device.
     * @param destinationBox: {@link String} indicating the id of the album in the service being
     *                        used.
     * @param uploadProgressListener: called in the event that the upload progress status changes
     */
    public abstract void uploadAssetToAlbum(CommonFile commonFile,Uri filePath, String destinationBox, IUploadProgressListener uploadProgressListener);

    /**
     * Create an album on a parentAlbum.
     *
     * @param album          : album to be created
     * @param onCreateAlbum: callback when the album/folder is created
     */
    public abstract void createAlbum(CommonFolder album, ICreateAlbum onCreateAlbum);

    /**
     * Cancel the current ongoing upload
     */
    public abstract void cancelUpload();

}
