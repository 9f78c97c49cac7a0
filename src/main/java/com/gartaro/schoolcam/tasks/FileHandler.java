/*
 * Makes two resized JPEG copies of an image file on a background thread and hands their locations
 * to a listener on the main thread. doInBackground checks that the source exists, then builds the
 * medium and thumbnail file names from the source name without its extension plus "-med" or
 * "-thumb". It runs one ImageResizeTask for each and keeps each output path as a Uri in a field.
 * onPostExecute later reads those fields and passes them, with the boolean result, to the
 * listener.
 */
package com.gartaro.schoolcam.tasks;

import android.net.Uri;
import android.os.AsyncTask;

import com.gartaro.schoolcam.app.SchoolCamApp;

import java.io.File;

public class FileHandler extends AsyncTask<Void, Void, Boolean> {

    private static final float MEDIUM_MAX_SIZE_RES = 1000.0f;
    private static final String MEDIUM_RES_SUFFIX = "-med";

    private static final float THUMB_MAX_SIZE_RES = 200.0f;
    private static final String THUMB_SUFFIX = "-thumb";

    private String mAssetPath;
    private String mDestinationFolder;
    private IFileHandler mListener;
    private Uri mMediumResolution;
    private Uri mThumbResolution;

    public FileHandler(String assetPath, String destinationFolder, IFileHandler listener) {
        mListener = listener;
        mAssetPath = assetPath;
        mDestinationFolder = destinationFolder;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {

        File asset = new File(mAssetPath);

        // A missing source returns false before either Uri field is set, so the listener then
        // receives null for both.
        if (!asset.exists()) {
            return false;
        }

        // Separate file name from its extension
        String filenameNoExt = SchoolCamApp.getInstance().mediaFileManager.getFilenameWithoutExtension(asset);

        // MEDIUM RESOLUTION
        File medFile = new File(mDestinationFolder + File.separator + filenameNoExt + MEDIUM_RES_SUFFIX + ".jpg");
        // The same limit goes to both dimension arguments, and run() is called directly, so the
        // medium copy finishes on this worker thread before the thumbnail starts.
        ImageResizeTask resizeMedium = new ImageResizeTask(asset.getAbsolutePath(), MEDIUM_MAX_SIZE_RES, MEDIUM_MAX_SIZE_RES, medFile);
        resizeMedium.setLogTag(SchoolCamApp.TAG);
        resizeMedium.run();

        // Uri.parse on a bare absolute path gives a Uri with no scheme, only the path.
        mMediumResolution = Uri.parse(medFile.getAbsolutePath());

        // THUMBNAIL
        File thumbFile = new File(mDestinationFolder + File.separator + filenameNoExt + THUMB_SUFFIX + ".jpg");
        ImageResizeTask resizeThumb = new ImageResizeTask(asset.getAbsolutePath(), THUMB_MAX_SIZE_RES, THUMB_MAX_SIZE_RES, thumbFile);
        resizeThumb.setLogTag(SchoolCamApp.TAG);
        resizeThumb.run();

        mThumbResolution = Uri.parse(thumbFile.getAbsolutePath());

        return true;
    }

    @Override
    protected void onPostExecute(Boolean success) {
        super.onPostExecute(success);

        // The listener is optional and is called on the main thread.
        if (mListener != null) {
            mListener.onFileHandlerFinished(success, mMediumResolution, mThumbResolution);
        }
    }

    public interface IFileHandler {
        void onFileHandlerFinished(boolean success, Uri mediumRes, Uri thumb);
    }
}
