/*
 * Wraps one app-private SharedPreferences file with typed getters and setters for upload, Drive
 * folder, rating-prompt and photo annotation settings. The constructor loads a group of values
 * into fields once through readPreferences. Setters for those values write with commit and update
 * the field only if the write succeeds, and getters return the cached field. The other settings
 * (login service, Drive path, last filename, annotation options) are read from the file on every
 * call and written with apply. Recent and favorite folders are JSON lists under one key each
 * holding entries of every user and service: readers keep only the current user and service, while
 * writers reload the full list so the other entries survive.
 */
package com.gartaro.schoolcam.managers;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.gartaro.datasourceframework.assets.CommonFolder;
import com.gartaro.schoolcam.app.SchoolCamApp;
import com.gartaro.schoolcam.model.UserFolder;
import com.gartaro.schoolcam.utils.Corner;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class SharedPrefsManager {

    /**
     * Keys under which each value is stored. Renaming one leaves the old value unread, and the
     * getter falls back to its default.
     */
    private static final String SHOW_MEDIA_RELEASE = "show_media_release";
    private static final String MEDIA_RELEASE_MSG = "media_release_msg";
    private static final String MEDIA_RELEASE_URL = "media_release_url";
    private static final String IS_UPLOAD_ON_3G_ALLOWED = "is_upload_on_3g_allowed";
    private static final String UPLOAD_IMMEDIATELY = "upload_immediately";
    private static final String SAVE_LOCATION_IN_PHOTOS = "save_location_in_photos";
    private static final String DRIVE_FOLDER_ID = "drive_folder_id";
    private static final String DRIVE_FOLDER_NAME = "drive_folder_name";
    private static final String DRIVE_FOLDER_PATH = "drive_folder_path";
    private static final String IS_PRO_VERSION = "is_pro_version";
    private static final String IS_PRO_VERSION_CHECKED = "is_pro_version_checked";
    private static final String NEW_SESSION = "new_session";
    private static final String ITEMS_UPLOADED = "items_uploaded";
    private static final String RATING_DIALOG_SHOWED = "rating_dialog_showed";
    private static final String EXCEPTION_LIST_TIMESTAMP = "exception_list_timestamp";
    private static final String SELECTED_RESOLUTION_WIDTH = "selected_resolution_width";
    private static final String SELECTED_RESOLUTION_HEIGHT = "selected_resolution_height";
    private static final String LOGIN_SERVICE = "login_service";
    private static final String RECENT_FOLDERS = "recent_folders";
    private static final String FAVORITE_FOLDERS = "favorite_folders";
    private static final String LAST_MEDIA_FILENAME = "last_media_filename";

    /**
     * Annotation settings are not cached in fields. Each getter reads the file and each setter
     * writes it with apply.
     */
    private static final String SHOW_ANNOTATIONS_SCREEN = "show_annotations_screen";
    private static final String AUTOMATIC_ANNOTATIONS = "automatic_annotations";
    private static final String METADATA_ANNOTATIONS  = "metadata_annotations";
    private static final String IN_PICTURE_ANNOTATIONS  = "in_picture_annotations";
    private static final String ANNOTATIONS_TEXT_SIZE = "annotations_text_size";
    private static final String ANNOTATIONS_TEXT_COLOR = "annotations_text_color";
    private static final String ANNOTATIONS_TEXT_POSITION = "annotations_text_position";

    private static final String ANNOTATIONS_TIME = "annotations_time";
    private static final String ANNOTATIONS_DATE = "annotations_date";
    private static final String ANNOTATIONS_FILENAME = "annotations_filename";
    private static final String ANNOTATIONS_COPYRIGHT = "annotations_copyright";
    private static final String ANNOTATIONS_COPYRIGHT_TEXT = "annotations_copyright_text";
    private static final String ANNOTATIONS_AUTHOR = "annotations_author";
    private static final String ANNOTATIONS_AUTHOR_TEXT = "annotations_author_text";

    /**
     * The single preferences file behind every getter and setter. It is set once in the
     * constructor.
     */
    private SharedPreferences mPreferences;

	//values
    private boolean mShowMediaRelease;
    /**
     * These caches are filled by readPreferences and then changed only by their setters after a
     * successful commit. Writes to the same keys made through another SharedPreferences handle are
     * not seen here until a new instance is created.
     */
    private String mMediaReleaseMsg;
    private String mMediaReleaseUrl;
    private boolean mIsUploadOn3GAllowed;
    private boolean mUploadImmediately;
    private boolean mSaveLocationInPhotos;
    private String mGoogleDriveFolderId;
    private String mGoogleDriveFolderName;
    private boolean mIsProVersion;
    private boolean isNewSession;
    private int ratingDialogTimesShowed;
    private long mExceptionListTimestamp;
    private int mSelectedResolutionWidth, mSelectedResolutionHeight;
    private int numberOfItemsUploaded;

    /**
     * The preferences file is named after the package and private to the app. The application
     * context is used so this object does not hold on to an Activity.
     */
    public SharedPrefsManager(Context context) {
	    String prefsName = context.getApplicationContext().getPackageName();
	    mPreferences = context.getApplicationContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Must run after mPreferences is assigned, because readPreferences reads every cached
        // field from it.
        readPreferences();
    }


    public boolean showMediaRelease() {
    	return mShowMediaRelease;
    }

    public void setShowMediaRelease(boolean showMediaRelease) {
        Editor editor = mPreferences.edit();
        editor.putBoolean(SHOW_MEDIA_RELEASE, showMediaRelease);
        // commit writes synchronously and reports success. The field changes only on true, so the
        // cache never holds a value the file lacks. On failure the old value is kept silently.
        if (editor.commit()) {
        	mShowMediaRelease = showMediaRelease;
        }
    }
    
    public String mediaReleaseMsg() {
    	return mMediaReleaseMsg;
    }

    public void setMediaReleaseMsg(String mediaReleaseMsg) {
        Editor editor = mPreferences.edit();
        editor.putString(MEDIA_RELEASE_MSG, mediaReleaseMsg);
        if (editor.commit()) {
        	mMediaReleaseMsg = mediaReleaseMsg;
        }
    }
    
    public String mediaReleaseUrl() {
    	return mMediaReleaseUrl;
    }

    public void setMediaReleaseUrl(String mediaReleaseUrl) {
        Editor editor = mPreferences.edit();
        editor.putString(MEDIA_RELEASE_URL, mediaReleaseUrl);
        if (editor.commit()) {
        	mMediaReleaseUrl = mediaReleaseUrl;
        }
    }
    
    public boolean isUploadOn3GAllowed() {
    	return mIsUploadOn3GAllowed;
    }

    public void setIsUploadOn3gAllowed(boolean isUploadOn3GAllowed) {
        Editor editor = mPreferences.edit();
        editor.putBoolean(IS_UPLOAD_ON_3G_ALLOWED, isUploadOn3GAllowed);
        if (editor.commit()) {
        	mIsUploadOn3GAllowed = isUploadOn3GAllowed;
        }
    }
    
    public int getSelectedResolutionWidth() {
    	return mSelectedResolutionWidth;
    }
    
    public void setSelectedResolutionWidth(int width) {
        Editor editor = mPreferences.edit();
        editor.putInt(SELECTED_RESOLUTION_WIDTH, width);
        if(editor.commit()){
        	mSelectedResolutionWidth = width;
        }
    }
    
    public int getSelectedResolutionHeight() {
    	return mSelectedResolutionHeight;
    }
    
    public void setSelectedResolutionHeight(int height) {
        Editor editor = mPreferences.edit();
        editor.putInt(SELECTED_RESOLUTION_HEIGHT, height);
        if(editor.commit()){
        	mSelectedResolutionHeight = height;
        }
    }
    
    public boolean uploadImmediately() {
    	return mUploadImmediately;
    }

    public void setUploadImmediately(boolean uploadImmediately) {
        Editor editor = mPreferences.edit();
        editor.putBoolean(UPLOAD_IMMEDIATELY, uploadImmediately);
        if (editor.commit()) {
        	mUploadImmediately = uploadImmediately;
        }
    }
	
    public long getExceptionListTimestamp() {
    	return mExceptionListTimestamp;
    }
    

    public void setExceptionListTimestamp(long timestamp) {
    	Editor editor = mPreferences.edit();
        editor.putLong(EXCEPTION_LIST_TIMESTAMP, timestamp);
        if (editor.commit()) {
        	mExceptionListTimestamp = timestamp;
    	}
    }

    /**
     * Removing the key, rather than storing 0, makes later reads fall back to the default 0, which
     * matches the cache reset below.
     */
    public void removeExceptionListTimestamp() {
    	Editor editor = mPreferences.edit();
        editor.remove(EXCEPTION_LIST_TIMESTAMP);
        if (editor.commit()) {
        	mExceptionListTimestamp = 0;
    	}
    }

    public boolean saveLocationInPhotos() {
    	return mSaveLocationInPhotos;
    }

    public void setSaveLocationInPhotos(boolean saveLocationInPhotos) {
        Editor editor = mPreferences.edit();
        editor.putBoolean(SAVE_LOCATION_IN_PHOTOS, saveLocationInPhotos);
        if (editor.commit()) {
        	mSaveLocationInPhotos = saveLocationInPhotos;
        }
    }

    /**
     * A null or empty id writes nothing and keeps the current folder. A null name leaves the
     * stored name untouched. The path, read back by driveFolderPath, is stored with the id.
     */
    public void setGoogleDriveFolder(String id, String name, String path) {
        Editor editor = mPreferences.edit();
        // A non-empty id is required. For example, setGoogleDriveFolder("", "X", "/a") commits
        // nothing and leaves id, name and path as they were.
        if (id != null && id.length() > 0) {
        	editor.putString(DRIVE_FOLDER_ID, id);
        	// The path is always written with the id, even when name is null. Android treats
        	// putString with null as a removal, so driveFolderPath would then return "".
        	editor.putString(DRIVE_FOLDER_PATH, path);
        	if (name != null) {
        		editor.putString(DRIVE_FOLDER_NAME, name);
        	}

        	// The path has no cached field, so only the id and name caches follow the commit
        	// result.
        	if (editor.commit()) {
        		mGoogleDriveFolderId = id;
        		if (name != null) {
        			mGoogleDriveFolderName = name;
        		}
        	}
        }
    }
    
    /**
     * Writes an empty id instead of removing the key, so a later readPreferences gets "" and not
     * its "root" default. The stored path is not touched.
     */
    public void resetSelectedFolder() {
    	Editor editor = mPreferences.edit();
    	editor.putString(DRIVE_FOLDER_ID, "");
		editor.putString(DRIVE_FOLDER_NAME, "My Drive");

    	if(editor.commit()){
    		mGoogleDriveFolderId = "";
    		mGoogleDriveFolderName = "My Drive";
    	}    
    }

    public String driveFolderId() {
    	return mGoogleDriveFolderId;
    }
    
    public String driveFolderName() {
    	return mGoogleDriveFolderName;
    }

    /**
     * Unlike the id and name, the path is read from the file on each call, with "" when it was
     * never stored.
     */
    public String driveFolderPath() {
    	return mPreferences.getString(DRIVE_FOLDER_PATH, "");
    }
    
    public void setIsProVersion(boolean isProVersion) {
    	Editor editor = mPreferences.edit();
    	editor.putBoolean(IS_PRO_VERSION, isProVersion);
    	if (editor.commit()) {
    		mIsProVersion = isProVersion;
    	}
    }
    
    public boolean isProVersion() {
    	return mIsProVersion;
    }
    
    public boolean isNewSession() {
    	return isNewSession;
    }
    
    public void setNewSession(boolean isNewSession) {
    	Editor editor = mPreferences.edit();
    	editor.putBoolean(NEW_SESSION, isNewSession);
    	if (editor.commit()) {
    		this.isNewSession = isNewSession;
    	}
    }

    
    public int itemsUploaded() {
    	return numberOfItemsUploaded;
    }
    
    public int ratingDialogTimesShowed() {
    	return ratingDialogTimesShowed;
    }
    
    /**
     * Package-private counter. The incremented value is computed from the cache, so a count of 4
     * is written as 5 and the cache becomes 5 only if the commit succeeds.
     */
    void newItemUploaded() {
    	Editor editor = mPreferences.edit();
    	editor.putInt(ITEMS_UPLOADED, numberOfItemsUploaded + 1);
    	if (editor.commit()) {
    		numberOfItemsUploaded += 1;
    	}
    }
    
    public void ratingDialogShowed(boolean rated) {
    	Editor editor = mPreferences.edit();
    	// Rating sets the count straight to 3. Otherwise it grows by one, so with a count of 1,
    	// ratingDialogShowed(false) stores 2 and ratingDialogShowed(true) stores 3.
    	editor.putInt(RATING_DIALOG_SHOWED, rated ? 3 : ratingDialogTimesShowed + 1);
    	if (editor.commit()) {
    		ratingDialogTimesShowed = rated ? 3 : ratingDialogTimesShowed + 1;
    	}
    }

    /**
     * Returns NOTHING until a service has been stored.
     */
    public int getLoginService() {
        return mPreferences.getInt(LOGIN_SERVICE, ServiceManager.NOTHING);
    }

    public void setLoginService(int value) {
        Editor editor = mPreferences.edit();
        editor.putInt(LOGIN_SERVICE, value);
        // apply writes asynchronously and reports nothing. getLoginService reads the in-memory
        // preferences, so it still sees the new value at once.
        editor.apply();
    }
    /**
     * Returns a new list holding only the stored recent folders whose user id and service id match
     * the service manager's current ones. It returns an empty list when nothing has been stored
     * yet.
     */
    public ArrayList<UserFolder> getRecentFolders() {
        String json = mPreferences.getString(RECENT_FOLDERS, null);
        if (json == null) {
            return new ArrayList<UserFolder>();
        }

        Type listType = new TypeToken<List<UserFolder>>() {
        }.getType();

        // Gson rebuilds the list from the JSON written by addRecentFolder. The TypeToken above
        // gives the generic element type that a plain class literal cannot express.
        List<UserFolder> folders = new Gson().fromJson(json, listType);

        ArrayList<UserFolder> userFolders = new ArrayList<UserFolder>();
        for (UserFolder folder : folders) {
            // The current user and service ids are fetched again for each entry, and both must
            // match. Entries of other accounts stay in storage but are hidden here.
            if (folder.userId.equals(SchoolCamApp.getInstance().getServiceManager().getUserId()) &&
                    folder.serviceId.equals(SchoolCamApp.getInstance().getServiceManager().getServiceId())) {
                userFolders.add(folder);
            }
        }

        return userFolders;
    }

    public void addRecentFolder(CommonFolder commonFolder) {
        // Folders with an empty album id are never recorded.
        if (commonFolder.albumId.isEmpty()) return;
        // Builds the entry stamped with the current service and user, so getRecentFolders will
        // later return it only for this same account.
        UserFolder folder = new UserFolder(commonFolder.albumName);
        folder.folderId = commonFolder.albumId;
        folder.serviceId = SchoolCamApp.getInstance().getServiceManager().getServiceId();
        folder.serviceName = SchoolCamApp.getInstance().getServiceManager().getServiceName();
        folder.userId = SchoolCamApp.getInstance().getServiceManager().getUserId();

        // The duplicate check only needs the current account's entries, and uses UserFolder.equals
        // against the folder just built.
        ArrayList<UserFolder> recentFolders = getRecentFolders();
        for (UserFolder userFolder : recentFolders) {
            if (userFolder.equals(folder)) {
                return; //Alredy exist, we finish here.
            }
        }

        //If it doesn't exists already we need to store in the list and save.
        recentFolders = getAllFolders(RECENT_FOLDERS);
        recentFolders.add(folder);
        // The whole stored list is written back, so entries of other users and services stay.
        mPreferences.edit().putString(RECENT_FOLDERS, new Gson().toJson(recentFolders)).apply();
    }

    /**
     * Same as getRecentFolders but for the favorites key: an empty list when the key is absent,
     * otherwise only the entries of the current user and service.
     */
    public ArrayList<UserFolder> getFavoriteFolders() {
        String json = mPreferences.getString(FAVORITE_FOLDERS, null);
        if (json == null) {
            return new ArrayList<>();
        }

        Type listType = new TypeToken<List<UserFolder>>() {
        }.getType();

        List<UserFolder> folders = new Gson().fromJson(json, listType);

        ArrayList<UserFolder> userFolders = new ArrayList<UserFolder>();
        for (UserFolder folder : folders) {
            if (folder.userId.equals(SchoolCamApp.getInstance().getServiceManager().getUserId()) &&
                    folder.serviceId.equals(SchoolCamApp.getInstance().getServiceManager().getServiceId())) {
                userFolders.add(folder);
            }
        }

        return userFolders;
    }

    /**
     * Builds the entry like addRecentFolder but appends it without a duplicate check or an
     * empty-id check.
     */
    public void addFavoriteFolder(CommonFolder commonFolder) {
        UserFolder folder = new UserFolder(commonFolder.albumName);
        folder.folderId = commonFolder.albumId;
        folder.serviceId = SchoolCamApp.getInstance().getServiceManager().getServiceId();
        folder.serviceName = SchoolCamApp.getInstance().getServiceManager().getServiceName();
        folder.userId = SchoolCamApp.getInstance().getServiceManager().getUserId();

        // The unfiltered list is loaded so that saving it back keeps every account's favorites.
        ArrayList<UserFolder> folders = getAllFolders(FAVORITE_FOLDERS);

        folders.add(folder);
        // As in addRecentFolder, the entries of other users and services are kept.
        mPreferences.edit().putString(FAVORITE_FOLDERS, new Gson().toJson(folders)).apply();
    }

    /**
     * Removes at most one entry: the first stored favorite with the same folder id for the current
     * user and service.
     */
    public void removeFavoriteFolder(CommonFolder commonFolder) {
        ArrayList<UserFolder> folders = getAllFolders(FAVORITE_FOLDERS);
        for(UserFolder userFolder:folders) {
            if(isSameFolder(commonFolder,userFolder)) {
                // Leaving the loop right after the removal means the for-each iterator never
                // advances over the changed list, so no ConcurrentModificationException is thrown.
                folders.remove(userFolder);
                mPreferences.edit().putString(FAVORITE_FOLDERS, new Gson().toJson(folders)).apply();
                break;
            }
        }
    }

    /**
     * Every entry stored under key, of all users and services.
     */
    private ArrayList<UserFolder> getAllFolders(String key) {
        // The "[]" default turns an absent key into an empty list without a null check, unlike the
        // two filtered getters.
        return new Gson().fromJson(mPreferences.getString(key, "[]"),
                new TypeToken<ArrayList<UserFolder>>() {}.getType());
    }

    /**
     * Checks the already filtered favorites, so isSameFolder's user and service tests always pass
     * here and only the folder id decides the result.
     */
    public boolean isFavoriteFolder(CommonFolder commonFolder) {
        for (UserFolder userFolder : getFavoriteFolders()) {
            if(isSameFolder(commonFolder,userFolder)) {
              return true;
            }
        }

        return false;
    }

    /**
     * A stored entry matches when its folder id equals the album id and it belongs to the current
     * user id and service id.
     */
    private boolean isSameFolder(CommonFolder commonFolder, UserFolder userFolder) {
        return userFolder.folderId.equals(commonFolder.albumId) &&
                userFolder.userId.equals(SchoolCamApp.getInstance().getServiceManager().getUserId()) &&
                userFolder.serviceId.equals(SchoolCamApp.getInstance().getServiceManager().getServiceId());
    }

    /**
     * Read from the file on each call, with "" when no filename has been stored.
     */
    public String getLastMediaFilename() {
        return mPreferences.getString(LAST_MEDIA_FILENAME, "");
    }

    public void setLastMediaFilename(String filename) {
        mPreferences.edit().putString(LAST_MEDIA_FILENAME, filename).apply();
    }

    /**
     * Defaults to true, so the annotations screen shows until it is turned off.
     */
    public boolean getShowAnnotationsScreen() {
        return mPreferences.getBoolean(SHOW_ANNOTATIONS_SCREEN, true);
    }

    public void setShowAnnotationsScreen(boolean show) {
        mPreferences.edit().putBoolean(SHOW_ANNOTATIONS_SCREEN, show).apply();
    }

    public boolean getAutomaticAnnotations() {
        return mPreferences.getBoolean(AUTOMATIC_ANNOTATIONS, false);
    }

    public void setAutomaticAnnotations(boolean automatic) {
        mPreferences.edit().putBoolean(AUTOMATIC_ANNOTATIONS, automatic).apply();
    }

    public boolean getMetadataAnnotations() {
        return mPreferences.getBoolean(METADATA_ANNOTATIONS, false);
    }

    public void setMetadataAnnotations(boolean metadata) {
        mPreferences.edit().putBoolean(METADATA_ANNOTATIONS, metadata).apply();
    }

    /**
     * In-picture annotations default to on, and metadata annotations default to off.
     */
    public boolean getInPictureAnnotations() {
        return mPreferences.getBoolean(IN_PICTURE_ANNOTATIONS, true);
    }

    public void setInPictureAnnotations(boolean inPicture) {
        mPreferences.edit().putBoolean(IN_PICTURE_ANNOTATIONS, inPicture).apply();
    }

    /**
     * Returns the stored size, or 0.04f when none was set.
     */
    public float getAnnotationsTextSize() {
        return mPreferences.getFloat(ANNOTATIONS_TEXT_SIZE, 0.04f);
    }

    public void setAnnotationsTextSize(float size) {
        mPreferences.edit().putFloat(ANNOTATIONS_TEXT_SIZE, size).apply();
    }

    public int getAnnotationsTextColor() {
        return mPreferences.getInt(ANNOTATIONS_TEXT_COLOR, 0xFFFFFFFF);
    }

    public void setAnnotationsTextColor(int color) {
        mPreferences.edit().putInt(ANNOTATIONS_TEXT_COLOR, color).apply();
    }

    public int getAnnotationsTextPosition() {
        // The position is kept as the ordinal of a Corner constant, with BOTTOM_RIGHT as the
        // default. Reordering that enum would change which corner a stored number means.
        return mPreferences.getInt(ANNOTATIONS_TEXT_POSITION, Corner.BOTTOM_RIGHT.ordinal());
    }

    public void setAnnotationsTextPosition(int position) {
        mPreferences.edit().putInt(ANNOTATIONS_TEXT_POSITION, position).apply();
    }

    public boolean getAnnotationsTime() {
        return mPreferences.getBoolean(ANNOTATIONS_TIME, true);
    }

    public void setAnnotationsTime(boolean time) {
        mPreferences.edit().putBoolean(ANNOTATIONS_TIME, time).apply();
    }

    public boolean getAnnotationsDate() {
        return mPreferences.getBoolean(ANNOTATIONS_DATE, true);
    }

    public void setAnnotationsDate(boolean date) {
        mPreferences.edit().putBoolean(ANNOTATIONS_DATE, date).apply();
    }

    public boolean getAnnotationsFilename() {
        return mPreferences.getBoolean(ANNOTATIONS_FILENAME, false);
    }

    public void setAnnotationsFilename(boolean filename) {
        mPreferences.edit().putBoolean(ANNOTATIONS_FILENAME, filename).apply();
    }

    public boolean getAnnotationsCopyright() {
        return mPreferences.getBoolean(ANNOTATIONS_COPYRIGHT, false);
    }

    public void setAnnotationsCopyright(boolean copyright) {
        mPreferences.edit().putBoolean(ANNOTATIONS_COPYRIGHT, copyright).apply();
    }

    public String getAnnotationsCopyrightText() {
        return mPreferences.getString(ANNOTATIONS_COPYRIGHT_TEXT, "");
    }

    public void setAnnotationsCopyrightText(String copyrightText) {
        mPreferences.edit().putString(ANNOTATIONS_COPYRIGHT_TEXT, copyrightText).apply();
    }

    public boolean getAnnotationsAuthor() {
        return mPreferences.getBoolean(ANNOTATIONS_AUTHOR, false);
    }

    public void setAnnotationsAuthor(boolean author) {
        mPreferences.edit().putBoolean(ANNOTATIONS_AUTHOR, author).apply();
    }

    public String getAnnotationsAuthorText() {
        return mPreferences.getString(ANNOTATIONS_AUTHOR_TEXT, "");
    }

    public void setAnnotationsAuthorText(String authorText) {
        mPreferences.edit().putString(ANNOTATIONS_AUTHOR_TEXT, authorText).apply();
    }

    
    /**
     * Loads every cached field once. Each default here is what a getter returns until its setter
     * first commits.
     */
    private void readPreferences() {
    	mShowMediaRelease = mPreferences.getBoolean(SHOW_MEDIA_RELEASE, false);
    	mMediaReleaseMsg = mPreferences.getString(MEDIA_RELEASE_MSG, "");
    	mMediaReleaseUrl = mPreferences.getString(MEDIA_RELEASE_URL, "");
    	mIsUploadOn3GAllowed = mPreferences.getBoolean(IS_UPLOAD_ON_3G_ALLOWED, false);
    	// Uploading immediately defaults to true. Upload on 3G, saving location and pro status
    	// default to false.
    	mUploadImmediately = mPreferences.getBoolean(UPLOAD_IMMEDIATELY, true);
    	mSaveLocationInPhotos = mPreferences.getBoolean(SAVE_LOCATION_IN_PHOTOS, false);
    	// A never-set folder id reads as "root", while resetSelectedFolder stores "". The two
    	// states therefore give different ids, and both come with the name "My Drive".
    	mGoogleDriveFolderId = mPreferences.getString(DRIVE_FOLDER_ID, "root");
    	mGoogleDriveFolderName = mPreferences.getString(DRIVE_FOLDER_NAME, "My Drive");
    	mIsProVersion = mPreferences.getBoolean(IS_PRO_VERSION, false);
    	// Width and height default to 0 when no resolution has been chosen.
    	mSelectedResolutionWidth = mPreferences.getInt(SELECTED_RESOLUTION_WIDTH, 0);
    	mSelectedResolutionHeight = mPreferences.getInt(SELECTED_RESOLUTION_HEIGHT, 0);
    	mExceptionListTimestamp = mPreferences.getLong(EXCEPTION_LIST_TIMESTAMP, 0);
        // The counters and the session flag start at 0 or false until their methods first commit.
        isNewSession = mPreferences.getBoolean(NEW_SESSION, false);
        numberOfItemsUploaded = mPreferences.getInt(ITEMS_UPLOADED, 0);
        ratingDialogTimesShowed = mPreferences.getInt(RATING_DIALOG_SHOWED, 0);
    }
}
