/*
 * Serves the single files table of a local SQLite database through a ContentProvider. A static
 * UriMatcher recognises only the files path under AUTHORITY; query, insert, update and delete act
 * on the table for that URI, and otherwise return null or 0. Queries pass through an identity
 * projection map of the known columns and return cursors that watch the requested URI, while
 * writes call notifyChange so those cursors learn of changes. The nested helper creates the table
 * on first open and adds the album column when upgrading from version 1.
 */
package com.gartaro.schoolcam.providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.gartaro.schoolcam.model.SchoolCamFile;

import java.util.HashMap;

public class SchoolCamContentProvider extends ContentProvider {

    /**
     * Also forms SchoolCamFile's CONTENT_URI, so both sides must use this same string.
     */
    public final static String AUTHORITY = "com.bitwisesl.android.uploadcam.SchoolCamContentProvider";

    public static final String DATABASE_NAME = "schoolcam.db";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version on the next open.
     */
    public static final int DATABASE_VERSION = 2;

    /**
     * Built with NO_MATCH, which is -1, so FILES_ID can be 0 without clashing with an unmatched
     * URI.
     */
    private static final UriMatcher sUriMatcher;

    private static final int FILES_ID = 0;

    /**
     * Maps each column to itself; SQLiteQueryBuilder rejects a requested column missing from the
     * map, and a null projection selects all of them.
     */
    private static HashMap<String, String> mFilePM;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        sUriMatcher.addURI(AUTHORITY, "files", FILES_ID);

        mFilePM = new HashMap<String, String>();
        mFilePM.put(SchoolCamFile.SchoolCamFileBaseColumn.ID, SchoolCamFile.SchoolCamFileBaseColumn.ID);
        mFilePM.put(SchoolCamFile.SchoolCamFileBaseColumn.FILENAME, SchoolCamFile.SchoolCamFileBaseColumn.FILENAME);
        mFilePM.put(SchoolCamFile.SchoolCamFileBaseColumn.CAPTION, SchoolCamFile.SchoolCamFileBaseColumn.CAPTION);
        mFilePM.put(SchoolCamFile.SchoolCamFileBaseColumn.THUMB_URL, SchoolCamFile.SchoolCamFileBaseColumn.THUMB_URL);
        mFilePM.put(SchoolCamFile.SchoolCamFileBaseColumn.MEDIUM_URL, SchoolCamFile.SchoolCamFileBaseColumn.MEDIUM_URL);
        mFilePM.put(SchoolCamFile.SchoolCamFileBaseColumn.ORIGINAL_URL, SchoolCamFile.SchoolCamFileBaseColumn.ORIGINAL_URL);
        mFilePM.put(SchoolCamFile.SchoolCamFileBaseColumn.ORDER_POSITION, SchoolCamFile.SchoolCamFileBaseColumn.ORDER_POSITION);
        mFilePM.put(SchoolCamFile.SchoolCamFileBaseColumn.LONGITUDE, SchoolCamFile.SchoolCamFileBaseColumn.LONGITUDE);
        mFilePM.put(SchoolCamFile.SchoolCamFileBaseColumn.LATITUDE, SchoolCamFile.SchoolCamFileBaseColumn.LATITUDE);
        mFilePM.put(SchoolCamFile.SchoolCamFileBaseColumn.DATE_TAKEN, SchoolCamFile.SchoolCamFileBaseColumn.DATE_TAKEN);
        mFilePM.put(SchoolCamFile.SchoolCamFileBaseColumn.ASSET_TYPE, SchoolCamFile.SchoolCamFileBaseColumn.ASSET_TYPE);
        mFilePM.put(SchoolCamFile.SchoolCamFileBaseColumn.FILE_SIZE, SchoolCamFile.SchoolCamFileBaseColumn.FILE_SIZE);
        mFilePM.put(SchoolCamFile.SchoolCamFileBaseColumn.FILE_HEIGHT, SchoolCamFile.SchoolCamFileBaseColumn.FILE_HEIGHT);
        mFilePM.put(SchoolCamFile.SchoolCamFileBaseColumn.FILE_WIDTH, SchoolCamFile.SchoolCamFileBaseColumn.FILE_WIDTH);
        mFilePM.put(SchoolCamFile.SchoolCamFileBaseColumn.SHOULD_START_UPLOADING, SchoolCamFile.SchoolCamFileBaseColumn.SHOULD_START_UPLOADING);
        mFilePM.put(SchoolCamFile.SchoolCamFileBaseColumn.RESOLUTION, SchoolCamFile.SchoolCamFileBaseColumn.RESOLUTION);
        mFilePM.put(SchoolCamFile.SchoolCamFileBaseColumn.BACKED_UP, SchoolCamFile.SchoolCamFileBaseColumn.BACKED_UP);
        mFilePM.put(SchoolCamFile.SchoolCamFileBaseColumn.ALBUM_ID, SchoolCamFile.SchoolCamFileBaseColumn.ALBUM_ID);
    }

    private SQLiteHelper mSQLiteHelper;

    @Override
    public boolean onCreate() {
        // Constructing the helper does not open the database; the file is created or upgraded on
        // the first getReadableDatabase or getWritableDatabase call.
        mSQLiteHelper = new SQLiteHelper(getContext(), DATABASE_NAME, null, DATABASE_VERSION);
        return (false);
    }

    @Override
    public String getType(Uri uri) {
        // Only the directory type is returned; a URI with a row ID appended does not match the
        // files pattern and gets null.
        if (sUriMatcher.match(uri) == FILES_ID) {
            return (SchoolCamFile.SchoolCamFileBaseColumn.CONTENT_TYPE);
        }
        return (null);
    }

    @Override
    public Uri insert(Uri uri, ContentValues cv) {
        // An empty ContentValues still inserts a row, because FILENAME is passed as the
        // null-column hack and is written as NULL.
        if (cv == null) {
            cv = new ContentValues();
        }

        SQLiteDatabase db = mSQLiteHelper.getWritableDatabase();
        // Stays 0 for an unmatched URI, and db.insert returns -1 on failure; neither passes the
        // check below, so both give a null result and no notification.
        long rowId = 0;
        Uri newUri = null;

        if (sUriMatcher.match(uri) == FILES_ID) {
            rowId = db.insert(SchoolCamFile.TABLE_NAME, SchoolCamFile.SchoolCamFileBaseColumn.FILENAME, cv);
        }
        if (rowId > 0) {
            newUri = ContentUris.withAppendedId(uri, rowId);
            getContext().getContentResolver().notifyChange(newUri, null);
        }
        return newUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mSQLiteHelper.getReadableDatabase();
        SQLiteQueryBuilder builder = null;

        // No groupBy or having is applied; the selection and sort order are passed straight to the
        // builder.
        if (sUriMatcher.match(uri) == FILES_ID) {
            builder = new SQLiteQueryBuilder();
            builder.setTables(SchoolCamFile.TABLE_NAME);
            builder.setProjectionMap(mFilePM);
        }

        // An unmatched URI gets a null cursor rather than an exception.
        if (builder == null) {
            return (null);
        }

        Cursor c = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Ties the cursor to the requested URI, so notifyChange calls from the write methods
        // prompt its observers.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mSQLiteHelper.getWritableDatabase();
        int count = 0;

        if (sUriMatcher.match(uri) == FILES_ID) {
            // A null selection updates every row; the returned count is the number of rows
            // changed.
            count = db.update(SchoolCamFile.TABLE_NAME, values, selection, selectionArgs);
        }
        // Runs even when the URI did not match or no row changed.
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mSQLiteHelper.getWritableDatabase();
        int count = 0;

        if (sUriMatcher.match(uri) == FILES_ID) {
            // A null selection deletes every row of the table and returns how many were removed.
            count = db.delete(SchoolCamFile.TABLE_NAME, selection, selectionArgs);
        }
        getContext().getContentResolver().notifyChange(uri, null);

        return count;
    }

    /**
     * Owns creation and versioning of the database file named by DATABASE_NAME.
     */
    private static class SQLiteHelper extends SQLiteOpenHelper {

        public SQLiteHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Builds the whole current schema, album_id included, so a fresh install at version 2
            // never goes through onUpgrade.
            StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE ").append(SchoolCamFile.TABLE_NAME).append("(");
            // The id column autoincrements, so IDs of deleted rows are not reused by later
            // inserts.
            sb.append(SchoolCamFile.SchoolCamFileBaseColumn.ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
            sb.append(SchoolCamFile.SchoolCamFileBaseColumn.FILENAME).append(" VARCHAR(255),");
            sb.append(SchoolCamFile.SchoolCamFileBaseColumn.CAPTION).append(" VARCHAR(255),");
            sb.append(SchoolCamFile.SchoolCamFileBaseColumn.THUMB_URL).append(" VARCHAR(255),");
            sb.append(SchoolCamFile.SchoolCamFileBaseColumn.MEDIUM_URL).append(" VARCHAR(255),");
            sb.append(SchoolCamFile.SchoolCamFileBaseColumn.ORIGINAL_URL).append(" VARCHAR(255),");
            sb.append(SchoolCamFile.SchoolCamFileBaseColumn.ORDER_POSITION).append(" INTEGER,");
            sb.append(SchoolCamFile.SchoolCamFileBaseColumn.LONGITUDE).append(" REAL,");
            sb.append(SchoolCamFile.SchoolCamFileBaseColumn.LATITUDE).append(" REAL,");
            // Stored as text, so the dateTaken value is written in whatever string form the caller
            // puts into ContentValues.
            sb.append(SchoolCamFile.SchoolCamFileBaseColumn.DATE_TAKEN).append(" VARCHAR(30),");
            sb.append(SchoolCamFile.SchoolCamFileBaseColumn.ASSET_TYPE).append(" INTEGER,");
            sb.append(SchoolCamFile.SchoolCamFileBaseColumn.FILE_SIZE).append(" INTEGER,");
            sb.append(SchoolCamFile.SchoolCamFileBaseColumn.FILE_HEIGHT).append(" INTEGER,");
            sb.append(SchoolCamFile.SchoolCamFileBaseColumn.FILE_WIDTH).append(" INTEGER,");
            sb.append(SchoolCamFile.SchoolCamFileBaseColumn.SHOULD_START_UPLOADING).append(" INTEGER,");
            sb.append(SchoolCamFile.SchoolCamFileBaseColumn.RESOLUTION).append(" INTEGER,");
            sb.append(SchoolCamFile.SchoolCamFileBaseColumn.BACKED_UP).append(" INTEGER,");
            sb.append(SchoolCamFile.SchoolCamFileBaseColumn.ALBUM_ID).append(" VARCHAR(255)");
            sb.append(")");
            db.execSQL(sb.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Each version step needs its own block in ascending order; moving from 1 to 2 runs
            // ALTER TABLE files ADD COLUMN album_id VARCHAR(255), and existing rows get NULL
            // there.
            if (oldVersion < 2) {
                StringBuilder sb = new StringBuilder();
                sb.append("ALTER TABLE ").append(SchoolCamFile.TABLE_NAME).append(" ");
                sb.append("ADD COLUMN ").append(SchoolCamFile.SchoolCamFileBaseColumn.ALBUM_ID).append(" VARCHAR(255);");
                db.execSQL(sb.toString());
            }
        }
    }

}
