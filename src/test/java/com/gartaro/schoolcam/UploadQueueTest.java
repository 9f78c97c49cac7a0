/*
 * Runs QueueManager over real files in the app's queue folder and checks three things: where their
 * bytes land under cloudRoot for Google Drive or Dropbox, the order of listener events, and what
 * stays queued. enqueue writes a photo with its medium and thumbnail files and stores the row.
 * start attaches a listener that records events into mEvents, starts the upload, and returns only
 * after "stopped" arrives and the AsyncTask serial executor has drained. The cases are a full run
 * to each service, a failing file skipped while the rest go, a missing local file, a failure
 * before startUpload returns, a stop during progress and an empty queue.
 */
package com.gartaro.schoolcam;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;

import com.gartaro.datasourceframework.assets.CommonFile;
import com.gartaro.datasourceframework.assets.CommonFolder;
import com.gartaro.schoolcam.app.SchoolCamApp;
import com.gartaro.schoolcam.managers.DatabaseManager;
import com.gartaro.schoolcam.managers.IQueue;
import com.gartaro.schoolcam.managers.QueueManager;
import com.gartaro.schoolcam.model.SchoolCamFile;

import org.junit.Test;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** QueueManager uploads the queue to Google Drive or Dropbox (the local server stand-in). */
public class UploadQueueTest extends AppTestCase {

    /** What QueueManager tells its listener, e.g. "file a.jpg", "progress", "error a.jpg", "deleted a.jpg", "stopped". */
    private final List<String> mEvents = new CopyOnWriteArrayList<>();
    /**
     * Set before start; when true the listener stops the upload at the first progress report.
     */
    private boolean mStopOnProgress;

    /** Starts the upload, then waits until the queue has stopped and its background work is done. */
    private void start () {
        // Records only the events the tests compare; progress outside (0, 1] is recorded as "bad
        // progress" with its value, so the expected lists no longer match.
        app.getQueueManager().setListener(new IQueue() {
            public void listenerAttached () { }
            public void listenerWillBeReleased () { }
            public void newFilesEnqueued (int numFiles) { }
            public void uploadStarted (SchoolCamFile firstFile) { }
            public void uploadStopped () { mEvents.add("stopped"); }
            public void onFileUploadingChanged (SchoolCamFile item) { mEvents.add("file " + item.filename); }
            public void onUploadError (SchoolCamFile lastFile) { mEvents.add("error " + lastFile.filename); }
            public void onItemDeleted (SchoolCamFile item) { mEvents.add("deleted " + item.filename); }
            public void onFileUploadProgressUpdate (float progress) {
                mEvents.add(progress > 0 && progress <= 1 ? "progress" : "bad progress " + progress);
                if (mStopOnProgress) {
                    app.getQueueManager().stopUpload();
                }
            }
        });
        // Mobile-data uploads are allowed before starting, and the start must then report OK.
        app.getPrefs().setIsUploadOn3gAllowed(true);
        assertEquals(QueueManager.StartResult.OK, app.getQueueManager().startUpload());
        waitFor(() -> mEvents.contains("stopped"));
        // The serial executor runs tasks in order, so once this latch counts down, everything
        // queued before it has finished.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        waitFor(() -> done.getCount() == 0);
        assertEquals(QueueManager.QueueStatus.IDLE, app.getQueueManager().getStatus());
    }

    /** A photo queued as MediaAssetReceiver queues it: a noise JPEG (~700 KB) with -med and -thumb files, stored with album. */
    private SchoolCamFile enqueue (String name, String album) throws IOException {
        File dir = app.mediaFileManager.getExternalPrivateFolder(SchoolCamApp.QUEUE_FOLDER, true);
        // Seeding with the name's hash gives the same pixels each run; the OR sets full alpha. 720
        // × 720 random pixels compress poorly, giving a large JPEG.
        int[] noise = new Random(name.hashCode()).ints(720 * 720).map(c -> c | 0xFF000000).toArray();
        Bitmap bitmap = Bitmap.createBitmap(noise, 720, 720, Bitmap.Config.ARGB_8888);
        // All three files are written from the same bitmap, with "-med.jpg" and "-thumb.jpg"
        // appended to the name.
        File[] files = {new File(dir, name), new File(dir, name + "-med.jpg"), new File(dir, name + "-thumb.jpg")};
        for (File f : files) {
            try (FileOutputStream out = new FileOutputStream(f)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
        }
        SchoolCamFile file = new SchoolCamFile(Uri.fromFile(files[0]), Uri.fromFile(files[1]), Uri.fromFile(files[2]),
                CommonFile.FileType.PHOTO, album);
        // Stored directly in the database, so the queue finds the row when it runs.
        assertTrue(new DatabaseManager(app).insertFileToDatabase(file));
        return file;
    }

    /** Uploads two queued photos to the folder chosen in the prefs and finds their bytes in target. */
    private void uploadTwo (String folderId, File target) throws IOException {
        // The chosen folder's id becomes each queued file's album id.
        app.getPrefs().setGoogleDriveFolder(folderId, "Class 4B", "");
        SchoolCamFile a = enqueue("a.jpg", app.getPrefs().driveFolderId());
        SchoolCamFile b = enqueue("b.jpg", app.getPrefs().driveFolderId());
        byte[] bytesA = Files.readAllBytes(new File(a.largeImageURL).toPath());
        byte[] bytesB = Files.readAllBytes(new File(b.largeImageURL).toPath());
        // 2 × 256 × 1024 = 524288 bytes; the first photo must be larger.
        assertTrue(bytesA.length > 2 * 256 * 1024);

        start();

        // The uploaded bytes must equal the local files exactly.
        assertArrayEquals(bytesA, Files.readAllBytes(new File(target, "a.jpg").toPath()));
        assertArrayEquals(bytesB, Files.readAllBytes(new File(target, "b.jpg").toPath()));
        assertTrue(app.getQueueManager().getItems().isEmpty());
        // Zero entries shows that each photo's large, medium and thumbnail files were all removed.
        assertEquals(0, app.mediaFileManager.getExternalPrivateFolder(SchoolCamApp.QUEUE_FOLDER).list().length);
        assertTrue(mEvents.contains("progress"));
        // The number of progress reports varies, so they are dropped before comparing the exact
        // order: each file announced, then deleted, then one "stopped".
        mEvents.removeIf(e -> e.equals("progress"));
        assertEquals(List.of("file a.jpg", "deleted a.jpg", "file b.jpg", "deleted b.jpg", "stopped"), mEvents);
    }

    @Test
    public void uploadsQueueToChosenDriveFolder () throws IOException {
        loginGoogleDrive();
        // The root has an empty id; createAlbum makes "Class 4B" under it and fills
        // folder.albumId, which becomes the upload target.
        CommonFolder root = new CommonFolder();
        root.albumId = "";
        CommonFolder folder = new CommonFolder();
        folder.albumName = "Class 4B";
        folder.parents = Collections.singletonList(root);
        app.getServiceManager().getDatasource().createAlbum(folder, null);
        // Drive uploads land in a directory named after the folder, under the account's directory.
        uploadTwo(folder.albumId, new File(cloudRoot, "drive/" + EMAIL + "/Class 4B"));
    }

    @Test
    public void uploadsQueueToChosenDropboxFolder () throws IOException {
        loginDropboxAccount();
        File target = new File(cloudRoot, "dropbox/" + EMAIL + "/Class 4B");
        // The directory is named "Class 4B" while the folder id is the lower-case path "/class
        // 4b", and the upload is still expected to land there.
        target.mkdirs();
        uploadTwo("/class 4b", target);
    }

    /** A failed file is skipped and the files behind it still go; a later run starts at the head again. */
    @Test
    public void errorSkipsToTheFilesBehindAndALoneErrorStops () throws IOException {
        loginGoogleDrive();
        // a's album does not exist, so a fails; b and c go to "root", the account's top directory.
        enqueue("a.jpg", "no-such-folder");
        enqueue("b.jpg", "root");
        enqueue("c.jpg", "root");

        start();
        File home = new File(cloudRoot, "drive/" + EMAIL);
        assertTrue(new File(home, "b.jpg").exists());
        assertTrue(new File(home, "c.jpg").exists());
        // Only a stays queued, and its local file is kept for a retry.
        assertEquals(1, app.getQueueManager().getItems().size());
        assertEquals("a.jpg", app.getQueueManager().getItems().get(0).filename);
        assertTrue(new File(app.getQueueManager().getItems().get(0).largeImageURL).exists());

        mEvents.clear();
        // The next run starts again at the head; with a alone failing, the queue stops instead of
        // retrying it.
        start();
        assertEquals(List.of("file a.jpg", "error a.jpg", "stopped"), mEvents);
        assertEquals(1, app.getQueueManager().getItems().size());
    }

    /** A queued Drive file that cannot be opened is reported as an error, so the queue goes on. */
    @Test
    public void unreadableDriveFileIsReportedAsError () throws IOException {
        loginGoogleDrive();
        // The large file is deleted after queuing, so opening it for upload fails.
        new File(enqueue("a.jpg", "root").largeImageURL).delete();
        enqueue("b.jpg", "root");
        start();
        mEvents.removeIf(e -> e.equals("progress"));
        assertEquals(List.of("file a.jpg", "error a.jpg", "file b.jpg", "deleted b.jpg", "stopped"), mEvents);
        assertTrue(new File(cloudRoot, "drive/" + EMAIL + "/b.jpg").exists());
    }

    /** A lone file failing at once, before startUpload has returned, takes the queue back to IDLE. */
    @Test
    public void aLoneFileFailingAtOnceStopsTheQueue () throws IOException {
        loginGoogleDrive();
        new File(enqueue("a.jpg", "root").largeImageURL).delete();
        // AsyncTasks now run inline on the calling thread, so the failure happens before
        // startUpload returns; start still requires IDLE at the end.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        start();
        assertEquals(List.of("file a.jpg", "error a.jpg", "stopped"), mEvents);
    }

    /** After a Stop, a Dropbox file that is gone is still reported, so the files behind it go. */
    @Test
    public void afterAStopAMissingDropboxFileIsReported () throws IOException {
        loginDropboxAccount();
        // Stopping while idle with nothing queued must not keep the later run from reporting a's
        // missing file and going on to b.
        app.getQueueManager().stopUpload();
        new File(enqueue("a.jpg", "root").largeImageURL).delete();
        enqueue("b.jpg", "root");
        start();
        mEvents.removeIf(e -> e.equals("progress"));
        assertEquals(List.of("file a.jpg", "error a.jpg", "file b.jpg", "deleted b.jpg", "stopped"), mEvents);
    }

    @Test
    public void stopCancelsTheRunningUpload () throws IOException {
        loginGoogleDrive();
        SchoolCamFile a = enqueue("a.jpg", "root");
        enqueue("b.jpg", "root");
        // The first progress report stops the run: nothing reaches Drive, both rows stay queued,
        // and a's local file is kept.
        mStopOnProgress = true;
        start();

        assertEquals(List.of("file a.jpg", "progress", "stopped"), mEvents);
        assertEquals(0, new File(cloudRoot, "drive/" + EMAIL).list().length);
        assertEquals(2, app.getQueueManager().getItems().size());
        assertTrue(new File(a.largeImageURL).exists());
    }

    /** Starting an empty queue takes it back to IDLE, so a new file can start it again. */
    @Test
    public void anEmptyQueueGoesBackToIdle () {
        loginGoogleDrive();
        start();
        // Starting with no files still reports "stopped", and start checks that the status is back
        // to IDLE.
        assertEquals(List.of("stopped"), mEvents);
    }
}
