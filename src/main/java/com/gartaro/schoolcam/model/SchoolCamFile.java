/*
 * Describes one captured or picked media file queued for upload, and names the columns it is
 * stored under. The main constructor fills the inherited CommonFile fields from the file on disk:
 * the name and URLs from the given URIs, location and capture date from EXIF, the byte size, and
 * pixel dimensions read from the image bounds or the video metadata. The upload flag comes from
 * the app preferences on every construction, even with a null path. The nested column class holds
 * the table and content URI names that the content provider uses to create and query the files
 * table.
 */
package com.gartaro.schoolcam.model;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import com.gartaro.datasourceframework.assets.CommonFile;
import com.gartaro.datasourceframework.assets.CommonFolder;
import com.gartaro.schoolcam.app.SchoolCamApp;
import com.gartaro.schoolcam.providers.SchoolCamContentProvider;
import com.gartaro.schoolcam.utils.FileManager;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class SchoolCamFile extends CommonFile {

    public static final String TABLE_NAME = "files";

    /**
     * Matches the EXIF DateTime layout, a colon-separated date followed by the time; Locale.US
     * keeps parsing independent of the device locale.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
    public String storageFolderID;
    public Bitmap originalImage;
    public String destinationDatasourceID;
    public int status;
    public int resolution;
    public boolean shouldStartUploading;
    public boolean backedUp;


    /**
     * Leaves every field at its default, shouldStartUploading included; unlike the other
     * constructor it reads no preferences.
     */
    public SchoolCamFile() {

    }

    /**
     * A null filePath skips all file reading and leaves the inherited fields at their defaults, so
     * only shouldStartUploading is set.
     */
    public SchoolCamFile(Uri filePath, Uri mediumImagePath, Uri thumbnailPath, FileType fileType, String driveFolderId) {
        if (filePath != null) {
            FileManager fm = SchoolCamApp.getInstance().mediaFileManager;

            // mainPath is the URI's path component, used both as largeImageURL and as the file
            // that is read below; a null thumbnail or medium URI is stored as an empty string, not
            // null.
            String mainPath = filePath.getPath();
            filename = fm.getFileName(filePath);
            caption = "";
            thumbnailImageURL = thumbnailPath != null ? thumbnailPath.toString() : "";
            mediumImageURL = mediumImagePath != null ? mediumImagePath.toString() : "";
            largeImageURL = mainPath != null ? mainPath : "";
            // Only the album ID is set on a fresh CommonFile folder, so the file's album is
            // identified by driveFolderId alone.
            CommonFolder commonFolder = new CommonFolder();
            commonFolder.albumId = driveFolderId;
            photoAlbum = commonFolder;
            assetType = fileType;

            // EXIF is read for every asset type; a failure leaves longitude, latitude and
            // dateTaken unassigned, but the size and dimension steps below still run.
            try {
                ExifInterface exif = new ExifInterface(mainPath);
                GeoDegree geo = new GeoDegree(exif);
                // Coordinates are copied only when GeoDegree reports them valid, so a photo
                // without GPS tags keeps the default values.
                if (geo.isValid()) {
                    longitude = geo.getLongitude();
                    latitude = geo.getLatitude();
                }
                String date = exif.getAttribute(ExifInterface.TAG_DATETIME);

                if (date != null) {
                    // A date that does not fit the pattern throws ParseException, which is only
                    // printed and leaves dateTaken unassigned.
                    dateTaken = dateFormat.parse(date);
                } else {
                    dateTaken = null;
                }
            } catch (IOException e) {
                Log.e(SchoolCamApp.TAG, "File error: " + filePath.getPath());
                e.printStackTrace();
            } catch (ParseException e) {
                e.printStackTrace();
            }

            File file = new File(filePath.getPath());

            // File.length returns 0 for a file that does not exist, so a vanished file gives a
            // size of 0 rather than an error.
            fileSize = file.length();

            if (assetType == FileType.PHOTO) {
                BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
                // With inJustDecodeBounds only the header is read and no bitmap is allocated;
                // decodeFile returns null and fills outWidth and outHeight, which are -1 when the
                // file cannot be decoded.
                bmpFactoryOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getPath(), bmpFactoryOptions);
                width = bmpFactoryOptions.outWidth;
                height = bmpFactoryOptions.outHeight;
            } else if (assetType == FileType.VIDEO) {
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(file.getPath());
                    height = Float.parseFloat(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                    width = Float.parseFloat(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                } catch (RuntimeException e) {
                    // A damaged recording, or one without its dimensions (null, which parseFloat
                    // refuses), keeps 0 for those it lacks.
                    Log.e(SchoolCamApp.TAG, "Video error: " + filePath.getPath());
                }
                // Sits outside the try above, so the retriever is released whether or not the
                // metadata was read.
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Runs for null and real paths alike, so every file made by this constructor carries the
        // current upload-immediately preference.
        shouldStartUploading = SchoolCamApp.getInstance().getPrefs().uploadImmediately();
    }

    /**
     * Column names for the files table; the content provider builds its CREATE TABLE statement and
     * projection map from these same constants, so renaming one renames the column.
     */
    public static final class SchoolCamFileBaseColumn implements BaseColumns {

        public static final Uri CONTENT_URI = Uri.parse("content://" + SchoolCamContentProvider.AUTHORITY + "/" + TABLE_NAME);

        public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/vnd.qustodio.schoolcam_file";

        public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/vnd.qustodio.schoolcam_file";

        /**
         * Named id rather than the _ID inherited from BaseColumns; it is the table's autoincrement
         * primary key.
         */
        public static final String ID = "id";

        public static final String FILENAME = "filename";

        public static final String CAPTION = "caption";

        public static final String THUMB_URL = "thumb_url";

        public static final String MEDIUM_URL = "medium_url";

        public static final String ORIGINAL_URL = "original_url";

        public static final String ORDER_POSITION = "order_position";

        public static final String LONGITUDE = "longitude";

        public static final String LATITUDE = "latitude";

        public static final String DATE_TAKEN = "date_taken";

        public static final String ASSET_TYPE = "asset_type";

        public static final String FILE_SIZE = "file_size";

        public static final String FILE_HEIGHT = "file_height";

        public static final String FILE_WIDTH = "file_width";

        public static final String SHOULD_START_UPLOADING = "should_start_uploading";

        public static final String RESOLUTION = "resolution";

        public static final String BACKED_UP = "backed_up";

        /**
         * Absent from version-1 databases; the provider's onUpgrade adds it when moving up from
         * version 1.
         */
        public static final String ALBUM_ID = "album_id";

    }
}
