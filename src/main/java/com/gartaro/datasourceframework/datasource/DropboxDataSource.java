/*
 * Serves folders and uploads from a Dropbox account through a DbxClientV2, and uses each folder's
 * lower-case Dropbox path as its albumId. Listing pages through a folder's entries and keeps only
 * the subfolders, each tagged with a shared chain of ancestor paths. createAlbum builds a new path
 * under the first parent. Uploads stream a local file and report progress to the listener, while
 * cancelUpload raises a flag that the upload's progress callback acts on.
 */
package com.gartaro.datasourceframework.datasource;

import android.net.Uri;
import android.util.Log;

import com.gartaro.datasourceframework.assets.CommonFile;
import com.gartaro.datasourceframework.assets.CommonFolder;
import com.gartaro.datasourceframework.servicemanager.DropboxServiceManager;
import com.dropbox.core.DbxException;
import com.dropbox.core.util.IOUtil;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class DropboxDataSource extends CommonDatasource {

    private static final String TAG = "DropboxDatasource";

    private DropboxServiceManager serviceManager;
    private DbxClientV2 dbxClient;

    /**
     * cancelUpload writes this flag and the upload's progress callback reads it; volatile lets
     * that callback see a write made on another thread.
     */
    private volatile boolean isUploadCancelled;

    /**
     * Both arguments are required, so a null fails here rather than on first use.
     */
    public DropboxDataSource(DropboxServiceManager serviceManager,DbxClientV2 dbxClient) {
        super();

        if (serviceManager == null) {
            throw new NullPointerException("The serviceManager parameter can't be null");
        }

        if (dbxClient == null) {
            throw new NullPointerException("The dbxClient parameter can't be null");
        }

        this.serviceManager = serviceManager;
        this.dbxClient = dbxClient;
    }

    @Override
    public CommonFolder getRootFolder() {
        CommonFolder rootFolder = new CommonFolder();

        try {
            rootFolder.albumId = dbxClient.files().getMetadata("").getParentSharedFolderId();
        } catch (DbxException e) {
            e.printStackTrace();
            serviceManager.logout();
            rootFolder = null;
        }

        return rootFolder;
    }

    @Override
    public void getFoldersInFolders(CommonFolder folder, IGetFoldersInFolder onResult) {

        // With no callback nothing is fetched. The folder must be non-null, because its albumId is
        // the path that gets listed.
        if (onResult == null) {
            return;
        }

        try {
            List<CommonFolder> listFolders = new ArrayList<>();
            ListFolderResult result = dbxClient.files().listFolder(folder.albumId);
            // A long listing comes in pages, each continued from the cursor of the one before.
            List<Metadata> entries = new ArrayList<>(result.getEntries());
            while (result.getHasMore()) {
                result = dbxClient.files().listFolderContinue(result.getCursor());
                entries.addAll(result.getEntries());
            }

            // Build the chain of ancestor paths, from the folder itself up to the top level
            List<CommonFolder> folders = new ArrayList<>();
            String path = folder.albumId;
            // The do-while adds the starting path even when it is empty, so the root "" yields one
            // entry. For "/a/b" it adds "/a/b", cuts at the last slash to "/a", adds that, then
            // cuts to "" and stops.
            do {
                CommonFolder currFolder = new CommonFolder();
                currFolder.albumId = path;
                folders.add(currFolder);

                int lastIndexSlash = path.lastIndexOf("/");
                if (lastIndexSlash != -1) {
                    path = path.substring(0, lastIndexSlash);
                } else {
                    path = "";
                }
            } while (!path.isEmpty());

            for (Metadata metadata : entries) {
                if (metadata instanceof FolderMetadata) {
                    CommonFolder dropboxFolder = new CommonFolder();
                    // The lower-case path is stored so it can go straight back to listFolder, or
                    // serve as a parent path in createAlbum.
                    dropboxFolder.albumId = metadata.getPathLower();
                    dropboxFolder.albumName = metadata.getName();
                    // Every child gets the same list instance, whose first entry is the listed
                    // folder.
                    dropboxFolder.parents = folders;

                    listFolders.add(dropboxFolder);
                }
            }

            onResult.onResult(listFolders);
        } catch (DbxException e) {
            // A failure on any page, continuations included, reports only the error and never a
            // partial list.
            onResult.onError(e.getMessage());
        }
    }

    @Override
    public void createAlbum(CommonFolder album, ICreateAlbum onCreateAlbum) {
        if (onCreateAlbum == null) {
            return;
        }

        if (album == null) {
            onCreateAlbum.onError("folder can't be null");
            return;
        }

        // Slashes are stripped so the name cannot add path levels, so "a/b" becomes "ab".
        album.albumName = album.albumName.replace("/", "");
        try {
            // The parent "/photos" and the name "trip" give "/photos/trip". Autorename is on, so
            // on a clash Dropbox picks another name, and the path it returns is written back.
            // album.parents must be non-empty.
            album.albumId = dbxClient.files().createFolderV2(album.parents.get(0).albumId.concat("/").concat(album.albumName), true).getMetadata().getPathLower();
            onCreateAlbum.onCreated(album);
        } catch (DbxException e) {
            onCreateAlbum.onError(e.getMessage());
        }
    }

    @Override
    public void uploadAssetToAlbum(final CommonFile commonFile, Uri filePath, String destinationBox, final IUploadProgressListener uploadProgressListener) {
        // Reset before anything here can fail, so an earlier cancel never hides this upload's
        // errors.
        isUploadCancelled = false;
        final long fileLength = new File(filePath.getPath()).length();
        // "root" in any letter case becomes the empty path, so the file lands at "/" plus its
        // filename.
        destinationBox = destinationBox.equalsIgnoreCase("root") ? "" : destinationBox;
        // The stream is closed when the upload ends, whether it succeeds or fails.
        try (InputStream inputStream = new FileInputStream(new File(filePath.getPath()))) {
            if (uploadProgressListener != null) {
                uploadProgressListener.onUploadProgressChange(commonFile, IUploadProgressListener.UploadState.STARTED, 0f);
            }

            // uploadAndFinish blocks the calling thread until the upload finishes or fails.
            dbxClient.files().uploadBuilder(destinationBox.concat("/").concat(commonFile.filename)).uploadAndFinish(inputStream, new IOUtil.ProgressListener() {
                @Override
                public void onProgress(long bytesWritten) {
                    // The flag is checked on each progress report, so a cancel takes effect only
                    // at the next report.
                    if (isUploadCancelled) {
                        // Closing the stream makes the running upload fail with an IOException
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        Log.d(TAG, "upload cancelled");
                        return;
                    }

                    if (uploadProgressListener != null) {
                        // The fraction is bytes sent divided by file length, so 512 of 2048 bytes
                        // gives 0.25.
                        uploadProgressListener.onUploadProgressChange(commonFile, IUploadProgressListener.UploadState.UPLOADING, (float) bytesWritten / fileLength);
                    }
                }
            });

            if (uploadProgressListener != null) {
                uploadProgressListener.onUploadProgressChange(commonFile, IUploadProgressListener.UploadState.COMPLETED, 1f);
            }

        } catch (DbxException dbxException) {
            dbxException.printStackTrace();
            if (uploadProgressListener != null) {
                uploadProgressListener.onUploadProgressChange(commonFile, IUploadProgressListener.UploadState.ERROR, -1f);
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (!isUploadCancelled && uploadProgressListener != null) {
                uploadProgressListener.onUploadProgressChange(commonFile, IUploadProgressListener.UploadState.ERROR, -1f);
            }
        }
    }

    @Override
    public void cancelUpload() {
        // Affects only the running upload, because uploadAssetToAlbum clears the flag before it
        // starts.
        isUploadCancelled = true;
        Log.d(TAG, "cancelUpload received");
    }

}
