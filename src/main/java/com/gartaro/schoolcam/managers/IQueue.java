package com.gartaro.schoolcam.managers;

import com.gartaro.schoolcam.model.SchoolCamFile;

/**
 * Callbacks of QueueManager to the one listener set with setListener. Upload callbacks may arrive
 * on a background thread.
 */
public interface IQueue {

    void listenerAttached();

    void listenerWillBeReleased();

    void newFilesEnqueued(int numFiles);

    void uploadStarted(SchoolCamFile firstFile);

    void uploadStopped();

    void onFileUploadingChanged(SchoolCamFile item);

    void onFileUploadProgressUpdate(float progress);

    void onUploadError(SchoolCamFile lastFile);

    void onItemDeleted(SchoolCamFile item);
}
