/*
 * Serves folders and uploads from Google Drive through a Drive client, and identifies each folder
 * by its Drive file id, with the "root" alias for the top level. Listing queries one folder's
 * child folders page by page, drops the trashed ones and reports the rest. createAlbum creates a
 * folder-typed file under the given parents and writes its new id back. Uploads run as resumable
 * chunked requests whose uploader states are mapped to UploadState, and cancelUpload sets a flag
 * that the progress callback acts on.
 */
package com.gartaro.datasourceframework.datasource;

import android.net.Uri;
import android.util.Log;

import com.gartaro.datasourceframework.assets.CommonFile;
import com.gartaro.datasourceframework.assets.CommonFolder;
import com.gartaro.datasourceframework.assets.GDriveFolder;
import com.gartaro.datasourceframework.servicemanager.GDriveServiceManager;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.InputStreamContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GDriveDatasource extends CommonDatasource {

    private static final String TAG = "GDriveDatasource";

    private GDriveServiceManager serviceManager;
    private Drive driveClient;

    /**
     * cancelUpload writes this flag and the uploader's progress callback reads it; volatile lets
     * that callback see a write made on another thread.
     */
    private volatile boolean isUploadCancelled;

    /**
     * Rejects a null service manager or Drive client at construction.
     */
    public GDriveDatasource(GDriveServiceManager serviceManager,Drive drive) {
        super();

        if (serviceManager == null) {
            throw new NullPointerException("The serviceManager parameter can't be null");
        }

        if (drive == null) {
            throw new NullPointerException("The drive parameter can't be null");
        }

        this.serviceManager = serviceManager;
        this.driveClient = drive;
    }

    @Override
    public CommonFolder getRootFolder() {
        GDriveFolder rootFolder = new GDriveFolder();

        try {
            // Drive resolves the "root" alias to the real id of the top-level folder.
            rootFolder.albumId = driveClient.files().get("root").execute().getId();
        } catch (UserRecoverableAuthIOException e) {
            e.printStackTrace();
            serviceManager.logout();
            rootFolder = null;
        } catch (IOException e) {
            e.printStackTrace();
            rootFolder = null;
        }

        return rootFolder;
    }

    @Override
    public void getFoldersInFolders(CommonFolder folder, IGetFoldersInFolder onResult) {

        List<com.google.api.services.drive.model.File> driveFiles = new ArrayList<>();

        try {
            // The response is limited to the fields read below, plus nextPageToken for paging.
            Drive.Files.List request = driveClient
                    .files()
                    .list()
                    .setFields("nextPageToken, files(id, name, trashed, shared, parents)");

            String search = "'$1' in parents and mimeType = 'application/vnd.google-apps.folder'";
            // A null folder or an empty albumId lists the top level. Otherwise the albumId "abc"
            // gives "'abc' in parents and mimeType = ..." with the folder mime type.
            search = search.replace("$1", folder != null && !folder.albumId.isEmpty() ? folder.albumId : "root");
            request.setQ(search);

            // Pages are fetched until no next token remains. A failed page is passed to onError,
            // so a partial list never passes for the whole folder.
            do {
                try {
                    FileList files = request.execute();

                    driveFiles.addAll(files.getFiles());
                    // The next token goes onto the same request, so the next execute fetches the
                    // following page, and a null or empty token ends the loop.
                    request.setPageToken(files.getNextPageToken());
                } catch (IOException e) {
                    System.out.println("An error occurred: " + e);
                    if (onResult != null) {
                        onResult.onError(e.getMessage());
                    }
                    return;
                }
            } while (request.getPageToken() != null && request.getPageToken().length() > 0);
        } catch (IOException e) {
            // Only building the request reaches this catch, because page errors are reported inside
            // the loop.
            if (onResult != null) {
                onResult.onError(e.getMessage());
            }
            return;
        }

        // With a null callback the pages are still fetched, and only building and reporting the
        // result is skipped.
        if (onResult != null) {
            List<CommonFolder> listFolders = new ArrayList<>();
            for (com.google.api.services.drive.model.File driveFile : driveFiles) {

                // The query does not exclude trashed folders, so they are filtered out here.
                if (!driveFile.getTrashed()) {
                    GDriveFolder gDriveFolder = new GDriveFolder();
                    gDriveFolder.albumId = driveFile.getId();
                    gDriveFolder.albumName = driveFile.getName();
                    gDriveFolder.isShared = driveFile.getShared();

                    List<String> allParents = driveFile.getParents();
                    List<CommonFolder> parents = new ArrayList<>();
                    // One entry is made for each Drive parent. When a folder was listed, every
                    // entry takes that folder's albumId instead of the Drive id, so a child with
                    // two parents gets two entries that both name the listed folder. With a null
                    // folder the Drive ids are kept.
                    for (String parent : allParents) {
                        GDriveFolder parentFolder = new GDriveFolder();
                        parentFolder.albumId = folder != null ? folder.albumId : parent;
                        parents.add(parentFolder);
                    }
                    gDriveFolder.parents = parents;

                    listFolders.add(gDriveFolder);
                }
            }

            onResult.onResult(listFolders);
        }
    }

    @Override
    public void createAlbum(CommonFolder album, ICreateAlbum onCreateAlbum) {
        // A null album is reported through the callback if one is given, and in either case
        // nothing is sent.
        if (album == null) {
            if (onCreateAlbum != null) {
                onCreateAlbum.onError("folder can't be null");
            }

            return;
        }

        com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File();
        fileMetadata.setName(album.albumName);
        // The folder mime type makes Drive create a folder rather than an empty file.
        fileMetadata.setMimeType("application/vnd.google-apps.folder");
        // With no parents none are set, and Drive uses its default location.
        if (album.parents != null) {
            List<String> parents = new ArrayList<>();
            for (CommonFolder parent : album.parents) {
                // An empty parent id stands for the top level and is sent as "root".
                parents.add(parent.albumId.isEmpty() ? "root" : parent.albumId);
            }
            fileMetadata.setParents(parents);
        }

        try {
            com.google.api.services.drive.model.File file = driveClient.files().create(fileMetadata).execute();
            // The new id is written into the caller's album, which onCreated then receives. On
            // failure albumId is left unchanged.
            album.albumId = file.getId();
        } catch (IOException e) {
            if (onCreateAlbum != null) {
                onCreateAlbum.onError(e.getMessage());
            }
            return;
        }

        if (onCreateAlbum != null) {
            onCreateAlbum.onCreated(album);
        }
    }

    @Override
    public void uploadAssetToAlbum(final CommonFile commonFile, Uri filePath, String destinationBox, final IUploadProgressListener uploadProgressListener) {
        final InputStream inputStream;

        File file = new File(filePath.getPath());
        try {
            inputStream = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            // A missing file is reported as ERROR, so the queue goes on.
            e.printStackTrace();
            if (uploadProgressListener != null) {
                uploadProgressListener.onUploadProgressChange(commonFile, IUploadProgressListener.UploadState.ERROR, -1f);
            }
            return;
        }

        // The length lets the uploader compute the fraction that getProgress returns.
        InputStreamContent mediaContent = new InputStreamContent(commonFile.mimeType, inputStream);
        mediaContent.setLength(file.length());

        com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
        body.setName(commonFile.filename);
        body.setMimeType(commonFile.mimeType);
        body.setParents(Collections.singletonList(destinationBox.isEmpty() ? "root" : destinationBox));

        try {
            Drive.Files.Create request = driveClient.files().create(body, mediaContent).setFields("id, name, mimeType, parents");

            MediaHttpUploader uploader = request.getMediaHttpUploader();
            // With direct upload off the request becomes resumable and is sent in chunks, so
            // progress reports, and any cancel, happen between chunks.
            uploader.setDirectUploadEnabled(false);
            // The smallest allowed chunk gives the most frequent progress reports.
            uploader.setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE);
            uploader.setProgressListener(new MediaHttpUploaderProgressListener() {
                @Override
                public void progressChanged(MediaHttpUploader uploader) throws IOException {
                    // The close surfaces as an IOException from execute, and returning skips this
                    // step's report.
                    if (isUploadCancelled) {
                        // Closing the stream makes the running upload fail with an IOException
                        inputStream.close();
                        Log.d(TAG, "upload cancelled");
                        return;
                    }

                    // Any state not matched below keeps IDLE and 0.
                    IUploadProgressListener.UploadState currStatus = IUploadProgressListener.UploadState.IDLE;
                    float progress = 0;
                    switch (uploader.getUploadState()) {
                        case INITIATION_STARTED:
                            Log.d(TAG, "Initiation Started");
                            currStatus = IUploadProgressListener.UploadState.STARTED;
                            break;
                        case INITIATION_COMPLETE:
                            Log.d(TAG, "Initiation Completed");
                            currStatus = IUploadProgressListener.UploadState.STARTED;
                            break;
                        case MEDIA_IN_PROGRESS:
                            Log.d(TAG, "Upload in progress: " + uploader.getProgress());
                            currStatus = IUploadProgressListener.UploadState.UPLOADING;
                            // The value is bytes sent divided by the set length, so with four
                            // equal chunks it is 0.25 after the first one.
                            progress = (float) uploader.getProgress();
                            break;
                        case MEDIA_COMPLETE:
                            Log.d(TAG, "Upload Completed!");
                            currStatus = IUploadProgressListener.UploadState.COMPLETED;
                            progress = 1;
                            break;
                        case NOT_STARTED:
                            Log.d(TAG, "Not Started!");
                            currStatus = IUploadProgressListener.UploadState.ERROR;
                            break;
                    }

                    if (uploadProgressListener != null) {
                        uploadProgressListener.onUploadProgressChange(commonFile, currStatus, progress);
                    }
                }
            });

            // The flag is cleared only here, once the stream is open and the request is built. A
            // cancel that arrives before this line is discarded, and only one that arrives during
            // execute stops the upload.
            isUploadCancelled = false;
            // execute blocks until every chunk is sent or the request fails.
            request.execute();
        } catch (IOException e) {
            e.printStackTrace();
            // When the flag is set, the exception comes from the closed stream and nothing is
            // reported.
            if (!isUploadCancelled && uploadProgressListener != null) {
                uploadProgressListener.onUploadProgressChange(commonFile, IUploadProgressListener.UploadState.ERROR, -1f);
            }
        }

    }

    @Override
    public void cancelUpload() {
        // Only sets the flag, and the running upload stops at its next progress report.
        isUploadCancelled = true;
        Log.d(TAG, "cancelUpload received");
    }

}
