package com.gartaro.schoolcam.tasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import com.gartaro.schoolcam.utils.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a JPEG copy of an image scaled down to fit within maxWidth x maxHeight, keeping its
 * aspect ratio and turned upright by its EXIF orientation. Smaller images keep their size.
 */
public class ImageResizeTask implements Runnable {

    private static final int JPEG_QUALITY = 90;

    private String mSourcePath;
    private float mMaxWidth;
    private float mMaxHeight;
    private File mDestinationFile;
    private String mLogTag = "ImageResizeTask";

    public ImageResizeTask(String sourcePath, float maxWidth, float maxHeight, File destinationFile) {
        mSourcePath = sourcePath;
        mMaxWidth = maxWidth;
        mMaxHeight = maxHeight;
        mDestinationFile = destinationFile;
    }

    public void setLogTag(String logTag) {
        mLogTag = logTag;
    }

    /**
     * A source that does not decode as an image (a video, say) leaves the destination untouched.
     */
    @Override
    public void run() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mSourcePath, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            Log.e(mLogTag, "Not an image: " + mSourcePath);
            return;
        }

        ExifInterface exif;
        try {
            exif = new ExifInterface(mSourcePath);
        } catch (IOException e) {
            Log.e(mLogTag, "EXIF not read: " + e.getMessage());
            return;
        }

        // A quarter turn swaps the sides, so the bounds are checked against the stored sides
        // swapped.
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        boolean quarterTurn = orientation == ExifInterface.ORIENTATION_ROTATE_90
                || orientation == ExifInterface.ORIENTATION_ROTATE_270;
        float maxWidth = quarterTurn ? mMaxHeight : mMaxWidth;
        float maxHeight = quarterTurn ? mMaxWidth : mMaxHeight;
        float scale = Math.min(1f, Math.min(maxWidth / options.outWidth, maxHeight / options.outHeight));
        int width = Math.max(1, Math.round(options.outWidth * scale));
        int height = Math.max(1, Math.round(options.outHeight * scale));

        // Decodes at the largest power-of-two reduction that stays at least as large as the result.
        int sampleSize = 1;
        while (sampleSize * 2 * scale <= 1f) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap decoded = BitmapFactory.decodeFile(mSourcePath, options);
        if (decoded == null) {
            Log.e(mLogTag, "Image not decoded: " + mSourcePath);
            return;
        }

        Bitmap scaled = Bitmap.createScaledBitmap(decoded, width, height, true);
        if (scaled != decoded) {
            decoded.recycle();
        }
        Bitmap result = BitmapUtils.fixOrientation(scaled, exif);

        FileOutputStream out = null;
        try {
            out = new FileOutputStream(mDestinationFile);
            result.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            out.flush();
        } catch (IOException e) {
            Log.e(mLogTag, "Resized image not written: " + e.getMessage());
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(mLogTag, e.getMessage());
                }
            }
            result.recycle();
        }
    }
}
