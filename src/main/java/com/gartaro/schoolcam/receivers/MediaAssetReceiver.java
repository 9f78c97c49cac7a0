/*
 * Turns broadcasts about newly taken photos, videos and picked media into rows of the files table.
 * Photos and videos pass through FileHandler, which works from a file path and the queue folder
 * and calls back with the produced image and thumbnail URIs; audio is stored directly; picked
 * content is first copied to the queue folder according to its MIME type. Each finished, failed or
 * skipped asset counts mRemainingPickedAssets down, and failures and skips also lower
 * mTotalAssetsPicked. The handler that brings the remaining count to zero sends NEW_FILES_ENQUEUED
 * carrying the total, so the counters and mContext are shared by all callbacks of one receiver
 * instance.
 */
package com.gartaro.schoolcam.receivers;

import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;

import com.gartaro.datasourceframework.assets.CommonFile;
import com.gartaro.schoolcam.app.SchoolCamApp;
import com.gartaro.schoolcam.managers.DatabaseManager;
import com.gartaro.schoolcam.managers.SharedPrefsManager;
import com.gartaro.schoolcam.model.SchoolCamFile;
import com.gartaro.schoolcam.tasks.FileHandler;
import com.gartaro.schoolcam.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;

public class MediaAssetReceiver extends BroadcastReceiver {
    public static final String PHOTO_TAKEN_BROADCAST = "com.gartaro.schoolcam.receiver.PHOTO_TAKEN_BROADCAST";
    /**
     * The taken-broadcasts carry this extra as a String that is parsed here, while the
     * picked-broadcast carries it as a parcelable Uri.
     */
    public static final String MEDIA_URI = "com.gartaro.schoolcam.receiver.MEDIA_URI";
    public static final String AUDIO_MEDIA_URI = "com.gartaro.schoolcam.receiver.AUDIO_MEDIA_URI";
    public static final String VIDEO_TAKEN_BROADCAST = "com.gartaro.schoolcam.receiver.VIDEO_TAKEN_BROADCAST";
    public static final String MEDIA_PICKED_BROADCAST = "com.gartaro.schoolcam.receiver.MEDIA_PICKED_BROADCAST";
    /**
     * Holds a ClipData when several items were picked at once.
     */
    public static final String CLIP_DATA_ARRAY = "com.gartaro.schoolcam.receiver.CLIP_DATA_ARRAY";
    /**
     * Read when the receiver is created; its driveFolderId becomes the album ID of every stored
     * row.
     */
    private SharedPrefsManager prefs = SchoolCamApp.getInstance().getPrefs();
    /**
     * Replaced on every onReceive and used later by the asynchronous callbacks to send the
     * completion broadcast.
     */
    private Context mContext;
    /**
     * Assets still to finish; the broadcast goes out when it reaches zero.
     */
    private int mRemainingPickedAssets = 0;
    /**
     * Assets expected to be stored; lowered for each failure or skip. With three picked items of
     * which one is neither image nor video, it ends at 2 and NUM_FILES is 2.
     */
    private int mTotalAssetsPicked = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.mContext = context;
        // Actions other than the three handled here fall through with nothing done and no
        // broadcast.
        switch (intent.getAction()) {
            case PHOTO_TAKEN_BROADCAST:

                // The image handler starts before the counters are set, relying on its callback
                // arriving later.
                handleImageFile(Uri.parse(intent.getExtras().getString(MediaAssetReceiver.MEDIA_URI)));

                String audioFileUri = intent.getExtras().getString(AUDIO_MEDIA_URI);

                // The voice note is counted before it is stored, which counts it down at once.
                mRemainingPickedAssets = audioFileUri != null ? 2 : 1;
                mTotalAssetsPicked = mRemainingPickedAssets;
                if (audioFileUri != null) {
                    handleAudioFile(Uri.parse(audioFileUri));
                }
                break;
            case VIDEO_TAKEN_BROADCAST:
                // The video work runs on a background thread and only decrements the counters from
                // its callback.
                handleVideoFile(Uri.parse(intent.getExtras().getString(MediaAssetReceiver.MEDIA_URI)));
                mRemainingPickedAssets = 1;
                mTotalAssetsPicked = mRemainingPickedAssets;
                break;
            case MEDIA_PICKED_BROADCAST:
                // A multi-item pick arrives as ClipData; otherwise a single Uri is expected, and
                // with neither nothing is handled or broadcast.
                ClipData data = intent.getParcelableExtra(CLIP_DATA_ARRAY);
                if (data != null) {
                    // The counters are set before any item is handled, so skips during the loop
                    // count down from the full total.
                    mTotalAssetsPicked = data.getItemCount();
                    mRemainingPickedAssets = mTotalAssetsPicked;
                    handleAssetsPicked(data);
                } else {
                    Uri mediaUri = intent.getParcelableExtra(MEDIA_URI);
                    if (mediaUri != null) {
                        mRemainingPickedAssets = 1;
                        mTotalAssetsPicked = mRemainingPickedAssets;
                        handleAssetUri(mediaUri);
                    }
                }
                break;
        }
    }

    /**
     * The source URI's path must name a real file, since FileHandler receives uri.getPath(); the
     * image URI it reports becomes the medium image and the thumbnail URI the thumbnail.
     */
    private void handleImageFile(final Uri uri) {
        String queuePath = SchoolCamApp.getInstance().mediaFileManager.getExternalPrivateFolder(SchoolCamApp.QUEUE_FOLDER, true).getPath();
        new FileHandler(uri.getPath(), queuePath, new FileHandler.IFileHandler() {
            @Override
            public void onFileHandlerFinished(boolean success, Uri imageUri, Uri thumbnailImageUri) {
                // A source file that is gone is not stored, and leaves the total.
                if (success) {
                    storeAssetInDatabase(uri, imageUri, thumbnailImageUri, CommonFile.FileType.PHOTO);
                } else {
                    mTotalAssetsPicked--;
                }
                mRemainingPickedAssets--;
                // Whichever handler finishes last sends the broadcast, whatever the order in which
                // the assets complete.
                if (mRemainingPickedAssets == 0) {
                    Intent intent = new Intent("com.gartaro.schoolcam.receiver.NEW_FILES_ENQUEUED");
                    intent.putExtra("com.gartaro.schoolcam.receiver.NUM_FILES", mTotalAssetsPicked);
                    mContext.sendBroadcast(intent);
                }
            }
        }).execute();
    }

    /**
     * Stored synchronously with no medium or thumbnail, which SchoolCamFile turns into empty URLs;
     * being AUDIO, it gets no width or height.
     */
    private void handleAudioFile(final Uri uri) {
        storeAssetInDatabase(uri, null, null, CommonFile.FileType.AUDIO);
        mRemainingPickedAssets--;
        if (mRemainingPickedAssets == 0) {
            Intent intent = new Intent("com.gartaro.schoolcam.receiver.NEW_FILES_ENQUEUED");
            intent.putExtra("com.gartaro.schoolcam.receiver.NUM_FILES", mTotalAssetsPicked);
            mContext.sendBroadcast(intent);
        }
    }

    private void handleVideoFile(final Uri uri) {

        // Thumbnail extraction and the file write run on AsyncTask's background executor, off the
        // thread that called onReceive.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                String queuePath = SchoolCamApp.getInstance().mediaFileManager.getExternalPrivateFolder(SchoolCamApp.QUEUE_FOLDER, true).getPath();
                // MINI_KIND asks for a small thumbnail; the call returns null when the video
                // cannot be read.
                Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(uri.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
                String prefix = SchoolCamApp.getInstance().mediaFileManager.getFilenameWithoutExtension(new File(uri.getPath()));
                // For a prefix of clip, the thumbnail is written to <queue>/clip-thumb.jpg.
                File thumbPath = new File(queuePath + File.separator + prefix + "-thumb.jpg");

                // A thumbnail that cannot be made or written, as from a null thumbnail, is only
                // printed. The video is still stored and counted down.
                try (FileOutputStream fileOutputStream = new FileOutputStream(thumbPath)) {
                    // Quality 100 is the highest JPEG quality, giving the largest file.
                    thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
                    fileOutputStream.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                new FileHandler(uri.getPath(), queuePath, new FileHandler.IFileHandler() {
                    @Override
                    public void onFileHandlerFinished(boolean success, Uri imageUri, Uri thumbnailImageUri) {
                        // Videos are stored without a medium image, only the thumbnail from
                        // the handler. A source file that is gone is not stored.
                        if (success) {
                            storeAssetInDatabase(uri, null, thumbnailImageUri, CommonFile.FileType.VIDEO);
                        } else {
                            mTotalAssetsPicked--;
                        }
                        mRemainingPickedAssets--;
                        if (mRemainingPickedAssets == 0) {
                            Intent intent = new Intent("com.gartaro.schoolcam.receiver.NEW_FILES_ENQUEUED");
                            intent.putExtra("com.gartaro.schoolcam.receiver.NUM_FILES", mTotalAssetsPicked);
                            mContext.sendBroadcast(intent);
                        }
                    }
                }).execute();
            }
        });
    }

    /**
     * Items are handled one at a time in clip order; each may finish in any order because image
     * and video work is asynchronous.
     */
    private void handleAssetsPicked(ClipData data) {
        int itemCount = data.getItemCount();
        for (int i = 0; i < itemCount; i++) {
            Uri assetSourceUri = data.getItemAt(i).getUri();
            handleAssetUri(assetSourceUri);
        }
    }

    private void handleAssetUri(Uri mediaUri) {
        // The MIME type comes from the content provider behind the picked URI, not from the file
        // name.
        String mimeType = mContext.getContentResolver().getType(mediaUri);
        // A null MIME type, or one matching neither image nor video, is skipped and leaves the
        // total.
        if (mimeType == null) {
            Log.e(SchoolCamApp.TAG, "Wrong uri: " + mediaUri);
            skipAsset();
            return;
        }
        // Both handlers read uri.getPath() as a file path, so the picked content URI is replaced
        // by the URI that copyToQueueFolder returns before handling.
        if (mimeType.contains("image")) {
            mediaUri = Utils.copyToQueueFolder(mediaUri, Utils.IMAGE);
            handleImageFile(mediaUri);
        } else if (mimeType.contains("video")) {
            mediaUri = Utils.copyToQueueFolder(mediaUri, Utils.VIDEO);
            handleVideoFile(mediaUri);
        } else {
            skipAsset();
        }
    }

    /**
     * Counts down a picked asset that is not stored, so the broadcast still goes out, with the
     * number of stored assets, once the others are stored.
     */
    private void skipAsset() {
        mTotalAssetsPicked--;
        mRemainingPickedAssets--;
        if (mRemainingPickedAssets == 0) {
            Intent intent = new Intent("com.gartaro.schoolcam.receiver.NEW_FILES_ENQUEUED");
            intent.putExtra("com.gartaro.schoolcam.receiver.NUM_FILES", mTotalAssetsPicked);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * Builds the SchoolCamFile on the calling thread, which reads EXIF, size and dimensions from
     * disk, then hands it to DatabaseManager for insertion.
     */
    private void storeAssetInDatabase(Uri sourcePath, Uri mediumPath, Uri thumbPath, CommonFile.FileType type) {
        SchoolCamFile asset = new SchoolCamFile(sourcePath, mediumPath, thumbPath, type, prefs.driveFolderId());
        DatabaseManager.get(SchoolCamApp.getInstance()).insertFileToDatabase(asset);
    }
}
