/*
 * Maps SchoolCamFile objects to and from rows of the upload-queue table behind
 * SchoolCamFileBaseColumn.CONTENT_URI, going through a ContentResolver rather than opening a
 * database itself. insertFileToDatabase flattens a file into ContentValues and writes the new row
 * id back into the file. queryFiles rebuilds each row through fromCursor. deleteFile matches a row
 * by that same assetId, so a file must have been inserted or read back before it can be deleted.
 * Dates, booleans and the asset type are stored as text or integers that fromCursor turns back,
 * and one date format serves both sides.
 */
package com.gartaro.schoolcam.managers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.gartaro.datasourceframework.assets.CommonFile;
import com.gartaro.datasourceframework.assets.CommonFolder;
import com.gartaro.schoolcam.app.SchoolCamApp;
import com.gartaro.schoolcam.model.SchoolCamFile;
import com.gartaro.schoolcam.model.SchoolCamFile.SchoolCamFileBaseColumn;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Reads and writes the upload queue through SchoolCamContentProvider. A row's id becomes the
 * file's assetId and its album_id the id of the file's photoAlbum.
 */
public class DatabaseManager {

    /**
     * Shared instance handed out by get, built on first use.
     */
    private static DatabaseManager sInstance;

    private ContentResolver mResolver;
    /**
     * The same pattern and fixed locale format dates in insertFileToDatabase and parse them in
     * fromCursor, so a stored text parses back whatever the device language.
     */
    private SimpleDateFormat mDateFormat = new SimpleDateFormat(SchoolCamApp.DATE_FORMAT, Locale.US);

    /**
     * Public, so callers may build their own instance; get returns the shared one.
     */
    public DatabaseManager(Context context) {
        mResolver = context.getContentResolver();
    }

    public static synchronized DatabaseManager get(Context context) {
        if (sInstance == null) {
            // Built from the application context, so the cached instance is not tied to the
            // lifetime of the caller's context.
            sInstance = new DatabaseManager(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Every queued file, oldest first.
     */
    public ArrayList<SchoolCamFile> queryFiles() {
        ArrayList<SchoolCamFile> files = new ArrayList<>();
        // A null projection returns every column, which fromCursor needs because it looks each one
        // up by name with getColumnIndexOrThrow and throws on a missing one.
        Cursor c = mResolver.query(SchoolCamFileBaseColumn.CONTENT_URI, null, null, null,
                SchoolCamFileBaseColumn.ID + " ASC");
        // A provider that cannot answer gives a null cursor; the caller then gets an empty list,
        // never null.
        if (c == null) {
            return files;
        }
        try {
            while (c.moveToNext()) {
                files.add(fromCursor(c));
            }
        } finally {
            // Closed in finally so a lookup that throws in fromCursor still releases the cursor;
            // the exception still reaches the caller.
            c.close();
        }
        return files;
    }

    /**
     * Stores the file as a new row and sets its assetId to the row id. Returns false when no row
     * was written.
     */
    public boolean insertFileToDatabase(SchoolCamFile file) {
        ContentValues cv = new ContentValues();
        cv.put(SchoolCamFileBaseColumn.FILENAME, file.filename);
        cv.put(SchoolCamFileBaseColumn.CAPTION, file.caption);
        cv.put(SchoolCamFileBaseColumn.THUMB_URL, file.thumbnailImageURL);
        cv.put(SchoolCamFileBaseColumn.MEDIUM_URL, file.mediumImageURL);
        cv.put(SchoolCamFileBaseColumn.ORIGINAL_URL, file.largeImageURL);
        cv.put(SchoolCamFileBaseColumn.LONGITUDE, file.longitude);
        cv.put(SchoolCamFileBaseColumn.LATITUDE, file.latitude);
        // Stored as text in SchoolCamApp.DATE_FORMAT, or SQL NULL when missing, which fromCursor
        // leaves as a null dateTaken.
        cv.put(SchoolCamFileBaseColumn.DATE_TAKEN, file.dateTaken != null ? mDateFormat.format(file.dateTaken) : null);
        // Only the type's integer value is stored; fromCursor maps it back to a FileType.
        cv.put(SchoolCamFileBaseColumn.ASSET_TYPE, file.assetType != null ? file.assetType.getValue() : null);
        cv.put(SchoolCamFileBaseColumn.FILE_SIZE, file.fileSize);
        cv.put(SchoolCamFileBaseColumn.FILE_HEIGHT, file.height);
        cv.put(SchoolCamFileBaseColumn.FILE_WIDTH, file.width);
        // Booleans are stored as 1 or 0 and read back with a != 0 test.
        cv.put(SchoolCamFileBaseColumn.SHOULD_START_UPLOADING, file.shouldStartUploading ? 1 : 0);
        cv.put(SchoolCamFileBaseColumn.RESOLUTION, file.resolution);
        cv.put(SchoolCamFileBaseColumn.BACKED_UP, file.backedUp ? 1 : 0);
        // Only the album id is kept; fromCursor rebuilds a CommonFolder holding nothing but that
        // id.
        cv.put(SchoolCamFileBaseColumn.ALBUM_ID, file.photoAlbum != null ? file.photoAlbum.albumId : null);

        Uri uri = mResolver.insert(SchoolCamFileBaseColumn.CONTENT_URI, cv);
        if (uri == null) {
            return false;
        }
        // The returned Uri ends in the new row id: a Uri ending in /7 gives assetId "7", the value
        // deleteFile later matches against the ID column.
        file.assetId = uri.getLastPathSegment();
        return true;
    }

    /**
     * Removes the file's row, found by its assetId. True when a row was deleted.
     */
    public boolean deleteFile(SchoolCamFile file) {
        // A file without an assetId has no row to match, so nothing is sent to the provider.
        if (file == null || file.assetId == null) {
            return false;
        }
        // The id is bound as a selection argument instead of being joined into the where text.
        int count = mResolver.delete(SchoolCamFileBaseColumn.CONTENT_URI,
                SchoolCamFileBaseColumn.ID + " = ?", new String[]{file.assetId});
        return count > 0;
    }

    private SchoolCamFile fromCursor(Cursor c) {
        SchoolCamFile file = new SchoolCamFile();
        file.assetId = c.getString(c.getColumnIndexOrThrow(SchoolCamFileBaseColumn.ID));
        file.filename = c.getString(c.getColumnIndexOrThrow(SchoolCamFileBaseColumn.FILENAME));
        file.caption = c.getString(c.getColumnIndexOrThrow(SchoolCamFileBaseColumn.CAPTION));
        file.thumbnailImageURL = c.getString(c.getColumnIndexOrThrow(SchoolCamFileBaseColumn.THUMB_URL));
        file.mediumImageURL = c.getString(c.getColumnIndexOrThrow(SchoolCamFileBaseColumn.MEDIUM_URL));
        file.largeImageURL = c.getString(c.getColumnIndexOrThrow(SchoolCamFileBaseColumn.ORIGINAL_URL));
        file.longitude = c.getFloat(c.getColumnIndexOrThrow(SchoolCamFileBaseColumn.LONGITUDE));
        file.latitude = c.getFloat(c.getColumnIndexOrThrow(SchoolCamFileBaseColumn.LATITUDE));

        // A date that does not match the format is logged and leaves dateTaken null, so one bad
        // row does not stop queryFiles.
        String date = c.getString(c.getColumnIndexOrThrow(SchoolCamFileBaseColumn.DATE_TAKEN));
        if (date != null) {
            try {
                file.dateTaken = mDateFormat.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        int type = c.getInt(c.getColumnIndexOrThrow(SchoolCamFileBaseColumn.ASSET_TYPE));
        // UNKNOWN is the fallback when the stored integer matches no FileType; the loop does not
        // stop at a match, so if two constants shared a value the later one would win.
        file.assetType = CommonFile.FileType.UNKNOWN;
        for (CommonFile.FileType fileType : CommonFile.FileType.values()) {
            if (fileType.getValue() == type) {
                file.assetType = fileType;
            }
        }

        file.fileSize = c.getLong(c.getColumnIndexOrThrow(SchoolCamFileBaseColumn.FILE_SIZE));
        file.height = c.getFloat(c.getColumnIndexOrThrow(SchoolCamFileBaseColumn.FILE_HEIGHT));
        file.width = c.getFloat(c.getColumnIndexOrThrow(SchoolCamFileBaseColumn.FILE_WIDTH));
        file.shouldStartUploading = c.getInt(c.getColumnIndexOrThrow(SchoolCamFileBaseColumn.SHOULD_START_UPLOADING)) != 0;
        file.resolution = c.getInt(c.getColumnIndexOrThrow(SchoolCamFileBaseColumn.RESOLUTION));
        file.backedUp = c.getInt(c.getColumnIndexOrThrow(SchoolCamFileBaseColumn.BACKED_UP)) != 0;

        // A row stored without an album keeps photoAlbum null, so the upload falls back to the
        // folder in the prefs.
        String albumId = c.getString(c.getColumnIndexOrThrow(SchoolCamFileBaseColumn.ALBUM_ID));
        if (albumId != null) {
            CommonFolder folder = new CommonFolder();
            folder.albumId = albumId;
            file.photoAlbum = folder;
        }
        return file;
    }
}
