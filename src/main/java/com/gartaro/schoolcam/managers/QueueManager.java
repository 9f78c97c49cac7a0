/*
 * Uploads queued files, read from the database through DatabaseManager, to the datasource of the
 * logged-in service and reports progress to one IQueue listener. A broadcast with the
 * NEW_FILES_ENQUEUED action calls onNewFileEnqueued, which starts the queue when it is idle and
 * the preferences and network allow it; startUpload starts it on request. updateStatus drives the
 * state: moving to UPLOADING picks the file at lastFileIndex and hands it to uploadNextFile, which
 * runs uploadAsset in a BackgroundTask. The progress callback then uploads the next file after
 * COMPLETED or ERROR, or returns to IDLE. Failed files stay queued and are skipped by advancing
 * lastFileIndex, which each start resets.
 */
package com.gartaro.schoolcam.managers;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;

import com.gartaro.datasourceframework.assets.CommonFile;
import com.gartaro.datasourceframework.assets.CommonFolder;
import com.gartaro.datasourceframework.datasource.CommonDatasource;
import com.gartaro.datasourceframework.datasource.IUploadProgressListener;
import com.gartaro.schoolcam.app.SchoolCamApp;
import com.gartaro.schoolcam.model.SchoolCamFile;
import com.gartaro.schoolcam.receivers.EnqueuedFilesReceiver;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class QueueManager {

    /**
     * Returned by startUpload; NO_WIFI means Wi-Fi is off and uploads over mobile data are not
     * allowed.
     */
    public enum StartResult {
        OK(0),
        NO_WIFI(1);

        private final int value;
        StartResult(int value) {
            this.value = value;
        }
    }

    public enum QueueStatus {
        IDLE(0),
        UPLOADING(1);

        private final int value;
        QueueStatus(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Registered in the constructor for the enqueue action; after the base receiver has run, the
     * queue reacts to the new files.
     */
    EnqueuedFilesReceiver mReceiver = new EnqueuedFilesReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            super.onReceive(context, intent);
            onNewFileEnqueued();
        }
    };

    private IQueue mListener;
    private QueueStatus mStatus;
    private Context mContext;
    private SchoolCamFile mFileUploading;
    private float mUploadProgress;

    /**
     * Stays true until a run starts; uploadAsset checks it before calling the datasource, so a
     * background task that runs after stopUpload does not begin an upload.
     */
    private boolean mIsUploadStopped;

    public QueueManager(Context context) {
        mContext = context;
        mStatus = QueueStatus.IDLE;
        mFileUploading = null;
        mUploadProgress = 0;

        mIsUploadStopped = true;

        //Register for new incoming files to the queue
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.gartaro.schoolcam.receiver.NEW_FILES_ENQUEUED");
        mContext.registerReceiver(mReceiver, filter);
    }

    /**
     * The previous listener is told before it is replaced; passing null only detaches it.
     */
    public void setListener(IQueue listener) {
        if (mListener != null) {
            mListener.listenerWillBeReleased();
        }
        mListener = listener;
        if (mListener!=null) {
            mListener.listenerAttached();
        }
    }

    public QueueStatus getStatus() {
        return mStatus;
    }
    public SchoolCamFile getUploadingItem() { return mFileUploading; }
    public float getUploadProgress() { return mUploadProgress; }

    /**
     * Each call runs a fresh database query, so the list reflects deletions made by finished
     * uploads.
     */
    public ArrayList<SchoolCamFile> getItems() {
        DatabaseManager databaseManager = new DatabaseManager(mContext);
        return databaseManager.queryFiles();
    }

    /**
     * Unlike the automatic start, this checks only Wi-Fi and the mobile-data preference, not
     * isNetworkAvailable; for example, Wi-Fi off with mobile data allowed returns OK.
     */
    public StartResult startUpload() {
        SchoolCamApp app = SchoolCamApp.getInstance();
        boolean isOn3GAllowed = app.getPrefs().isUploadOn3GAllowed();
        if (!SchoolCamApp.getInstance().isWifiConnected() && !isOn3GAllowed) {
            return StartResult.NO_WIFI;
        }
        startUploadingQueueItems();
        return StartResult.OK;
    }

    /**
     * Cancels the datasource upload, then goes to IDLE, which clears mFileUploading and calls
     * uploadStopped; when already IDLE, updateStatus ignores the call.
     */
    public void stopUpload() {
        mIsUploadStopped = true;
        SchoolCamApp.getInstance().getServiceManager().getDatasource().cancelUpload();
        updateStatus(QueueStatus.IDLE);
    }

    /**
     * The image files are removed only after the database row is deleted; each non-empty URL is
     * parsed as a Uri and its path deleted, and the delete results are ignored.
     */
    public boolean deleteItem(SchoolCamFile file) {
        DatabaseManager databaseManager = new DatabaseManager(mContext);
        boolean result = databaseManager.deleteFile(file);
        if (result) {
            if (file.largeImageURL != null && !file.largeImageURL.isEmpty()) {
                Uri uri = Uri.parse(file.largeImageURL);
                File f1 = new File(uri.getPath());
                f1.delete();
            }
            if (file.mediumImageURL != null && !file.mediumImageURL.isEmpty()) {
                Uri uri = Uri.parse(file.mediumImageURL);
                File f = new File(uri.getPath());
                f.delete();
            }
            if (file.thumbnailImageURL != null && !file.thumbnailImageURL.isEmpty()) {
                Uri uri = Uri.parse(file.thumbnailImageURL);
                File f = new File(uri.getPath());
                f.delete();
            }
            if (mListener != null) {
                mListener.onItemDeleted(file);
            }
        }
        return result;
    }

    private void startUploadingQueueItems() {
        mIsUploadStopped = false;
        // Resets the error-skip cursor before the first file is picked, so a fresh run starts at
        // the queue head again.
        lastFileIndex = 0;
        // When the queue is already UPLOADING, updateStatus returns at once, so a second upload
        // chain is not started.
        updateStatus(QueueStatus.UPLOADING);
    }

    /**
     * The listener is always told with a count of 0; an automatic start needs the queue idle, a
     * network, the upload-immediately preference, and either Wi-Fi or mobile data allowed.
     */
    private void onNewFileEnqueued() {

        if (mListener != null) {
            mListener.newFilesEnqueued(0);
        }

        if (mStatus == QueueStatus.IDLE) {
            SharedPrefsManager prefs = SchoolCamApp.getInstance().getPrefs();
            boolean enabled = prefs.uploadImmediately();
            boolean is3GAllowed = prefs.isUploadOn3GAllowed();
            boolean isWiFi = SchoolCamApp.getInstance().isWifiConnected();
            boolean isNetOn = SchoolCamApp.getInstance().isNetworkAvailable();
            if (isNetOn && enabled && (isWiFi || is3GAllowed)) {
                startUploadingQueueItems();
            }
        }
    }

    /**
     * Ignores null and repeated states. For UPLOADING, the first file is picked and mStatus set
     * before its upload starts, so an upload that fails at once takes the queue back to IDLE.
     */
    private void updateStatus(QueueStatus status) {

        if ((status == null) || (status == mStatus)) {
            return;
        }
        switch (status) {
            case UPLOADING:
                mFileUploading = getNextItem();
                break;
            case IDLE:
                mFileUploading = null;
                break;
            default:
                return;
        }

        mStatus = status;
        if (mListener != null) {
            switch (mStatus) {
                case UPLOADING:
                    mListener.uploadStarted(mFileUploading);
                    break;

                case IDLE:
                    mListener.uploadStopped();
                    break;
            }
        }
        // With an empty queue mFileUploading is null here, so uploadNextFile switches straight
        // back to IDLE after uploadStarted(null) has been reported.
        if (status == QueueStatus.UPLOADING) {
            uploadNextFile(mFileUploading);
        }
    }

    /**
     * Returns the row at lastFileIndex, or null when the query gives null or too few rows; for
     * example, two files with an index of 2 give null.
     */
    private SchoolCamFile getNextItem() {

        DatabaseManager databaseManager = new DatabaseManager(mContext);
        ArrayList<SchoolCamFile> files = databaseManager.queryFiles();
        if ((files == null) || (files.size() <= lastFileIndex)) {
            return null;
        } else {
            return files.get(lastFileIndex);
        }
    }

    /**
     * A null file ends the run; otherwise progress is reset and the listener told before the
     * upload task is queued.
     */
    private void uploadNextFile(SchoolCamFile file) {

        if (file == null) {
            mFileUploading = null;
            updateStatus(QueueStatus.IDLE);
        } else {
            mFileUploading = file;
            mUploadProgress = 0.0f;

            //Notify new file will be uploaded
            if (mListener != null) {
                mListener.onFileUploadingChanged(mFileUploading);
            }

            // The upload runs off the main thread; its progress callbacks continue the chain.
            new BackgroundTask(new Runnable() {
                public void run() {
                    uploadAsset(file);
                }
            }).execute();
        }
    }

    /**
     * The target folder is the file's album id if it has an album, else the configured folder id;
     * the folder name always comes from the preferences.
     */
    private void uploadAsset(SchoolCamFile item) {
        CommonDatasource ds = SchoolCamApp.getInstance().getServiceManager().getDatasource();
        final SharedPrefsManager prefs = SchoolCamApp.getInstance().getPrefs();

        final CommonFolder album = new CommonFolder();
        album.albumId = item.photoAlbum != null ? item.photoAlbum.albumId : prefs.driveFolderId();
        album.albumName = prefs.driveFolderName();

        // For Dropbox, an empty id (outside the default root names), "root" or an "id:" value is
        // replaced by the configured folder path.
        if (prefs.getLoginService()==ServiceManager.DROPBOX) {
            if (album.albumId.isEmpty() && (!album.albumName.equalsIgnoreCase("My Dropbox") && !album.albumName.equalsIgnoreCase("My Drive") )){
                album.albumId = prefs.driveFolderPath();
            } else if (album.albumId.equalsIgnoreCase("root") || album.albumId.startsWith("id:")) {
                album.albumId = prefs.driveFolderPath();
            }
        }

        IUploadProgressListener listener = new IUploadProgressListener() {
            @Override
            public void onUploadProgressChange(CommonFile file, UploadState state, float progress) {
                // Stored for every state, so getUploadProgress returns the last reported value
                // even after an error.
                mUploadProgress = progress;
                switch (state) {
                    case UPLOADING:
                        if (mListener != null) {
                            mListener.onFileUploadProgressUpdate(progress);
                        }
                        break;

                    // The finished file is deleted from the queue, so the file at the cursor,
                    // behind the skipped failed files, is the next file.
                    case COMPLETED:
                        prefs.newItemUploaded();
                        deleteItem((SchoolCamFile)file);
                        uploadNextFile(getNextItem());
                        break;

                    case ERROR:
                        if (mListener != null) {
                            mListener.onUploadError((SchoolCamFile) file);
                        }
                        // With more than one file queued the cursor moves past the failed file;
                        // for example, three files failing at index 2 move it to 3,
                        // getNextFileOnError returns null and the queue goes IDLE. One file or
                        // none goes IDLE at once.
                        List<SchoolCamFile> files = getItems();
                        if((files!=null) && (files.size()>1)) {
                            uploadNextFile(getNextFileOnError());
                        } else {
                            mFileUploading = null;
                            updateStatus(QueueStatus.IDLE);
                        }
                        break;

                    default:
                        break;
                }
            }
        };

        // The large image URL is the source of the upload; the stop flag is read here, on the
        // worker thread, just before the datasource is called.
        Uri uri = Uri.parse(item.largeImageURL);
        if (!mIsUploadStopped) {
            ds.uploadAssetToAlbum(item, uri, album.albumId, listener);
        }
    }

    /**
     * Counts failed files skipped since the current run began, as a position in the query order.
     */
    private int lastFileIndex = 0;
    /**
     * Advances the cursor before looking up the row, so the file that just failed is passed over.
     */
    private SchoolCamFile getNextFileOnError() {
        DatabaseManager databaseManager = new DatabaseManager(mContext);
        ArrayList<SchoolCamFile> files = databaseManager.queryFiles();
        lastFileIndex++;
        if ((files == null) || (files.size()==0) || (files.size()<=lastFileIndex)){
            return null;
        } else {
            return files.get(lastFileIndex);
        }
    }

    /**
     * Runs one Runnable in doInBackground and always reports true; the pre and post hooks are
     * empty.
     */
    private class BackgroundTask extends AsyncTask<Void, Boolean, Boolean> {

        Runnable task;

        public BackgroundTask(Runnable action) {
            super();
            task = action;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            // Thread.run is called directly, so the Runnable runs on the AsyncTask worker thread
            // and no new thread is started.
            new Thread(task).run();
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }

        @Override
        protected void onPreExecute() {
        }
    }
}
