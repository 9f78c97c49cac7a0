package com.gartaro.schoolcam.utils;

import android.net.Uri;
import android.util.Log;

import com.gartaro.schoolcam.app.SchoolCamApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {

    // Image type
    public static final int IMAGE = 0;
    // Video type
    public static final int VIDEO = 1;

    /**
     * Gets current timestamp from the device to create a file
     * @return current date and time formatted as yyyyMMdd_HHmmss.SSS
     */
    public static String getMediaTimestamp() {
        // Millisecond precision keeps names apart for captures within the same second. Locale.US
        // keeps the digits ASCII whatever the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss.SSS", Locale.US);
        return sdf.format(new Date());
    }

    /**
     * Returns a new file placed in the Media File Manager queue folder
     * @param kind indicates the kind of new file: IMAGE, VIDEO, etc
     * @param prefix to add to the file's name
     * @return the new file, not yet created on disk
     */
    public static File getNewFile(int kind, String prefix) {
        SchoolCamApp app = SchoolCamApp.getInstance();
        MediaFileManager fileManager = app.mediaFileManager;

        File folder = fileManager.getExternalPrivateFolder(SchoolCamApp.QUEUE_FOLDER);
        String ext = "";

        // prefix must not be null. An empty prefix adds no underscore, so prefix "abc" gives
        // "abc_<timestamp>.jpg" and "" gives "<timestamp>.jpg".
        if (!prefix.equals("")) {
            prefix += "_"; //To separate prefix from the rest of the default file name
        }
        
        String filename;
        if (kind == IMAGE) {
            ext = ".jpg";
        } else if (kind == VIDEO) {
            ext = ".mp4";
        } else {
            // An unknown kind still returns a file, but its name has no extension.
            Log.e(SchoolCamApp.TAG, "Unrecognized type");
        }

        filename = folder.getPath() + File.separator + prefix + getMediaTimestamp() + ext;
        return new File(filename);
    }

    public static File getNewAudioFile(String filename) {
        SchoolCamApp app = SchoolCamApp.getInstance();
        MediaFileManager fileManager = app.mediaFileManager;

        File folder = fileManager.getExternalPrivateFolder(SchoolCamApp.QUEUE_FOLDER);
        // No timestamp is added, so the same filename always maps to the same queue file.
        filename = folder.getPath() + File.separator + filename + ".aac";

        return new File(filename);
    }

    /**
     * Copies a URI resource to the media file manager private queue folder
     * @param sourceUri is the Uri of the item to copy
     * @param type IMAGE or VIDEO
     * @return the Uri of the new file in the queue folder
     */
    public static Uri copyToQueueFolder(Uri sourceUri, int type) {
        // Empty prefix, so the copy is named only by timestamp and extension.
        File destination = getNewFile(type, "");

        try {
            // A name already taken, as by a copy made in the same millisecond, is not reused.
            while (!destination.createNewFile()) {
                destination = getNewFile(type, "");
            }
            InputStream inputStream = SchoolCamApp.getInstance().getContentResolver()
                    .openInputStream(sourceUri);
            copyInputStreamToFile(inputStream, destination);

        } catch (IOException e) {
            e.printStackTrace();
        }
        
        return Uri.fromFile(destination);
    }

    /**
     * Copies the input stream content to the output file
     * @param inputStream the source to copy
     * @param outputFile the destination
     */
    public static void copyInputStreamToFile(InputStream inputStream, File outputFile) {
        // Takes ownership of inputStream and closes both streams, also when the copy fails.
        // Exceptions are only printed.
        try (InputStream in = inputStream; OutputStream out = new FileOutputStream(outputFile)) {
            // Copies in 1 KB chunks until read returns -1 at end of stream.
            byte[] buf = new byte[1024];
            int len;

            while ((len=in.read(buf))>0){
                out.write(buf,0,len);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
}
