package com.gartaro.datasourceframework.datasource;

import com.gartaro.datasourceframework.assets.CommonFile;

/**
 * Used to notify when a file upload progress status changes
 */
public interface IUploadProgressListener {

    /**
     * In both data sources, STARTED is sent with progress 0 and COMPLETED with progress 1.
     */
    enum UploadState {
        ERROR,
        IDLE,
        STARTED,
        UPLOADING,
        COMPLETED
    }

    /**
     * Called in the event that the upload progress status changes
     * @param commonFile: the file being uploaded.
     * @param newStatus: upload status.
     * @param progress: Value between 0.0 and 1.0 indicating the file upload progress, -1.0 on error.
     */
    void onUploadProgressChange(CommonFile commonFile, UploadState newStatus, float progress);
}
