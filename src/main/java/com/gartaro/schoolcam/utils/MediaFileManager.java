/*
 * Writes a byte array to a given file and reports whether the write finished, logging any failure
 * instead of throwing it.
 */
package com.gartaro.schoolcam.utils;

import android.content.Context;
import android.util.Log;

import com.gartaro.schoolcam.app.SchoolCamApp;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class MediaFileManager extends FileManager {
    
    public MediaFileManager(Context context) {
        super(context);
    }

    public boolean saveDataToFile(byte[] data, File mediaFile) {
        // Null data or a null file returns false before any file is opened.
        if (data == null || mediaFile == null) {
            return false;
        }

        boolean operationSuccessful = false;

        // FileOutputStream replaces any existing content, and try-with-resources closes the stream
        // on every path.
        try (FileOutputStream fos = new FileOutputStream(mediaFile)) {
            fos.write(data);
            // The flag is set only after write returns, so any exception leaves the result false.
            operationSuccessful = true;
        } catch (FileNotFoundException e) {
            Log.d(SchoolCamApp.TAG, "File not found: " + e.getMessage());
        } catch (IOException e) {
            Log.d(SchoolCamApp.TAG, "Error accessing file: " + e.getMessage());
        }

        return operationSuccessful;
    }
}
