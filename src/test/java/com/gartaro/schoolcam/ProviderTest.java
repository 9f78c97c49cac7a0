/*
 * Exercises the app's file table two ways: through DatabaseManager, which inserts, reads back and
 * deletes queued SchoolCamFile rows, and through the ContentResolver, where the tests expect only
 * the files collection URI to be served. Other paths and single-row URIs give null or zero, and an
 * unknown column throws. The second test writes a version-1 database by hand at the provider's own
 * database path before any DatabaseManager opens it, so that open must upgrade the schema. After
 * the upgrade, old rows must still read back and new rows must carry an album. queued builds the
 * minimal rows that both tests share.
 */
package com.gartaro.schoolcam;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.gartaro.datasourceframework.assets.CommonFile;
import com.gartaro.datasourceframework.assets.CommonFolder;
import com.gartaro.schoolcam.managers.DatabaseManager;
import com.gartaro.schoolcam.model.SchoolCamFile;
import com.gartaro.schoolcam.providers.SchoolCamContentProvider;

import org.junit.Test;

import java.io.File;
import java.util.Date;
import java.util.List;

import static com.gartaro.schoolcam.model.SchoolCamFile.SchoolCamFileBaseColumn.CONTENT_TYPE;
import static com.gartaro.schoolcam.model.SchoolCamFile.SchoolCamFileBaseColumn.CONTENT_URI;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** SchoolCamContentProvider's schema, upgrade and URI matching, through DatabaseManager and the resolver. */
public class ProviderTest extends AppTestCase {

    /**
     * Sets only a name and a large-image path under /queue/, and attaches an album folder only
     * when albumId is non-null, so a row stored without an album can be checked to read back with
     * photoAlbum null.
     */
    private static SchoolCamFile queued (String name, String albumId) {
        SchoolCamFile file = new SchoolCamFile();
        file.filename = name;
        file.largeImageURL = "/queue/" + name;
        if (albumId != null) {
            file.photoAlbum = new CommonFolder();
            file.photoAlbum.albumId = albumId;
        }
        return file;
    }

    @Test
    public void rowsGoInAndOutThroughTheFilesUriOnly () {
        DatabaseManager db = new DatabaseManager(app);
        SchoolCamFile a = queued("a.mp4", "folder-1");
        // Every column kind is filled (enum, date, float, int, boolean, album id) so the round
        // trip below checks each type.
        a.assetType = CommonFile.FileType.VIDEO;
        // The 123 ms tail makes the Date equality below fail unless milliseconds survive storage,
        // not just whole seconds.
        a.dateTaken = new Date(1600000000123L);
        a.latitude = 41.5f;
        a.fileSize = 1234;
        a.backedUp = true;
        SchoolCamFile b = queued("b.jpg", null);
        // The test relies on insert filling in assetId, which is compared below and later parsed
        // as the numeric row id.
        assertTrue(db.insertFileToDatabase(a));
        assertTrue(db.insertFileToDatabase(b));

        // Rows come back in insertion order, so a is at index 0 and b, stored with no album, is at
        // index 1.
        List<SchoolCamFile> rows = db.queryFiles();
        assertEquals(2, rows.size());
        SchoolCamFile row = rows.get(0);
        assertEquals(a.assetId, row.assetId);
        assertEquals("a.mp4", row.filename);
        assertEquals("/queue/a.mp4", row.largeImageURL);
        assertEquals(CommonFile.FileType.VIDEO, row.assetType);
        assertEquals(a.dateTaken, row.dateTaken);
        // A delta of 0 means the float must round-trip exactly.
        assertEquals(41.5f, row.latitude, 0);
        assertEquals(1234, row.fileSize);
        assertTrue(row.backedUp);
        assertEquals("folder-1", row.photoAlbum.albumId);
        assertNull(rows.get(1).photoAlbum);

        ContentResolver resolver = app.getContentResolver();
        // The URI for a's own row; the provider is expected to answer none of query, update or
        // delete on it, giving null or 0.
        Uri rowUri = ContentUris.withAppendedId(CONTENT_URI, Long.parseLong(a.assetId));
        // A path under the provider's authority that matches no pattern.
        Uri unknown = Uri.parse("content://" + SchoolCamContentProvider.AUTHORITY + "/albums");
        ContentValues values = new ContentValues();
        values.put(SchoolCamFile.SchoolCamFileBaseColumn.FILENAME, "x.jpg");
        assertEquals(CONTENT_TYPE, resolver.getType(CONTENT_URI));
        assertNull(resolver.getType(unknown));
        assertNull(resolver.insert(unknown, values));
        assertNull(resolver.query(unknown, null, null, null, null));
        assertNull(resolver.query(rowUri, null, null, null, null));
        assertEquals(0, resolver.update(rowUri, values, null, null));
        assertEquals(0, resolver.delete(rowUri, null, null));
        try {
            // A column outside the projection map must make query throw IllegalArgumentException
            // rather than return a cursor.
            resolver.query(CONTENT_URI, new String[]{"secret"}, null, null, null);
            fail("a column outside the projection map was served");
        } catch (IllegalArgumentException expected) {
        }

        assertTrue(db.deleteFile(a));
        // deleteFile reports true once and false when the row is already gone, so it must not
        // treat a missing row as success.
        assertFalse(db.deleteFile(a));
        assertEquals(b.assetId, db.queryFiles().get(0).assetId);
        assertEquals(1, db.queryFiles().size());
    }

    @Test
    public void versionOneDatabaseGainsTheAlbumColumnAndKeepsItsRows () {
        // The provider's own database file, so the DatabaseManager opened next finds this
        // hand-built version.
        File path = app.getDatabasePath(SchoolCamContentProvider.DATABASE_NAME);
        // The folder is made first so openOrCreateDatabase has a directory to create the file in.
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // The version-1 schema: the current columns without the album column.
        old.execSQL("CREATE TABLE files(id INTEGER PRIMARY KEY AUTOINCREMENT, filename VARCHAR(255),"
                + " caption VARCHAR(255), thumb_url VARCHAR(255), medium_url VARCHAR(255), original_url VARCHAR(255),"
                + " order_position INTEGER, longitude REAL, latitude REAL, date_taken VARCHAR(30), asset_type INTEGER,"
                + " file_size INTEGER, file_height INTEGER, file_width INTEGER, should_start_uploading INTEGER,"
                + " resolution INTEGER, backed_up INTEGER)");
        // asset_type 1 must read back as PHOTO after the upgrade, and the row has no album value.
        old.execSQL("INSERT INTO files(filename, asset_type) VALUES ('old.jpg', 1)");
        // Version 1 makes the next open run the upgrade path instead of creating the table afresh.
        old.setVersion(1);
        old.close();

        DatabaseManager db = new DatabaseManager(app);
        // Storing an album id only succeeds if the upgrade added the column.
        assertTrue(db.insertFileToDatabase(queued("new.jpg", "folder-2")));
        List<SchoolCamFile> rows = db.queryFiles();
        assertEquals("old.jpg", rows.get(0).filename);
        assertEquals(CommonFile.FileType.PHOTO, rows.get(0).assetType);
        assertNull(rows.get(0).photoAlbum);
        assertEquals("folder-2", rows.get(1).photoAlbum.albumId);
    }
}
