package com.gartaro.schoolcam.utils;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;

/**
 * File helpers around the app's private folders on external storage.
 */
public class FileManager {

    protected Context mContext;
    protected String mLogTag = "FileManager";

    public FileManager(Context context) {
        mContext = context;
    }

    public void setLogTag(String logTag) {
        mLogTag = logTag;
    }

    /**
     * The folder of that name in the app's private external storage, not created when missing.
     */
    public File getExternalPrivateFolder(String name) {
        return getExternalPrivateFolder(name, false);
    }

    /**
     * The folder of that name in the app's private external storage, created with any missing
     * parents when create is true.
     */
    public File getExternalPrivateFolder(String name, boolean create) {
        File folder = new File(mContext.getExternalFilesDir(null), name);
        if (create && !folder.exists() && !folder.mkdirs()) {
            Log.e(mLogTag, "Folder not created: " + folder.getPath());
        }
        return folder;
    }

    /**
     * The last segment of the Uri's path, e.g. "a.jpg" for file:///x/a.jpg or /x/a.jpg.
     */
    public String getFileName(Uri uri) {
        return new File(uri.getPath()).getName();
    }

    /**
     * The file's name without its last extension: "a.b.jpg" gives "a.b", "a" gives "a".
     */
    public String getFilenameWithoutExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Deletes the file, or the folder with everything inside it. True when it is gone.
     */
    public boolean deleteRecursive(File fileOrFolder) {
        File[] children = fileOrFolder.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        boolean deleted = fileOrFolder.delete();
        if (!deleted) {
            Log.e(mLogTag, "Not deleted: " + fileOrFolder.getPath());
        }
        return deleted;
    }
}
