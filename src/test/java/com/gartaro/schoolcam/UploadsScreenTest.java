/*
 * Robolectric tests that run the upload queue screen against a seeded queue and a simulated
 * gallery, then read back views, toasts, dialogs, the database and files on disk. Queue items come
 * from queuePhoto, which writes a real JPEG and inserts its row before the screen is built, or
 * from pick, which answers the screen's ACTION_PICK request with URIs whose bytes are registered
 * on the content resolver shadow. Imports and uploads run on AsyncTask's serial executor, so
 * holdBackground parks that executor behind a latch: a test acts on the screen while the work
 * waits, then opens the latch and polls with waitFor.
 */
package com.gartaro.schoolcam;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.gartaro.datasourceframework.assets.CommonFile;
import com.gartaro.schoolcam.activities.HUDActivity;
import com.gartaro.schoolcam.activities.PurchaseActivity;
import com.gartaro.schoolcam.activities.SettingsActivity;
import com.gartaro.schoolcam.activities.UploadsActivity;
import com.gartaro.schoolcam.app.SchoolCamApp;
import com.gartaro.schoolcam.managers.DatabaseManager;
import com.gartaro.schoolcam.managers.QueueManager.QueueStatus;
import com.gartaro.schoolcam.model.SchoolCamFile;
import com.gartaro.schoolcam.utils.Utils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The upload queue screen; the Wi-Fi / mobile-data rule for starting uploads; the media release notice. */
public class UploadsScreenTest extends AppTestCase {

    /** The gallery's provider on the device: it tells the type of what it serves. */
    public static class Gallery extends ContentProvider {
        public boolean onCreate () { return true; }
        /**
         * The type decides whether the import treats an item as a picture: a path ending in ".txt"
         * is reported as text/plain, and any other path as image/jpeg.
         */
        public String getType (Uri uri) { return uri.getPath().endsWith(".txt") ? "text/plain" : "image/jpeg"; }
        /**
         * These operations do nothing; the picture bytes come from streams registered on the
         * resolver shadow, not from this provider.
         */
        public Cursor query (Uri uri, String[] p, String s, String[] a, String o) { return null; }
        public Uri insert (Uri uri, ContentValues values) { return null; }
        public int update (Uri uri, ContentValues values, String s, String[] a) { return 0; }
        public int delete (Uri uri, String s, String[] a) { return 0; }
    }

    /**
     * Compresses a blank 40 by 30 ARGB bitmap to JPEG at quality 90 and returns a new array on
     * each call, so every registered stream or written file gets its own readable image.
     */
    private static byte[] jpeg () {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /**
     * Writes the JPEG to a new image file named with System.nanoTime, so two calls in a row get
     * different files, then inserts a PHOTO row for its file URI; tests call it before building
     * the screen so the queue is already filled at start.
     */
    private SchoolCamFile queuePhoto () throws IOException {
        File photo = Utils.getNewFile(Utils.IMAGE, "p" + System.nanoTime());
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(jpeg());
        }
        SchoolCamFile file = new SchoolCamFile(Uri.fromFile(photo), null, null, CommonFile.FileType.PHOTO, "root");
        DatabaseManager.get(app).insertFileToDatabase(file);
        return file;
    }

    /**
     * Reads the shown text of a TextView on a screen; the overload below does the same inside a
     * dialog, whose views are not part of the activity's content.
     */
    private static String text (Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text (android.app.Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /**
     * Gives the id of the child the ViewSwitcher shows, which the tests compare with
     * R.id.fragmentEmpty or R.id.fragmentQueue.
     */
    private static int shownFragment (Activity screen) {
        return ((ViewSwitcher) screen.findViewById(R.id.switcher)).getCurrentView().getId();
    }

    /**
     * Forces a measure and layout at 800 by 1600 so the RecyclerView binds its rows as child views
     * before one is fetched; position is a child index, which equals the adapter position only
     * while the grid is scrolled to its top.
     */
    private static View cell (Activity screen, int position) {
        RecyclerView grid = screen.findViewById(R.id.recyclerView);
        grid.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 800, 1600);
        return grid.getChildAt(position);
    }

    /** Holds back the work queued on AsyncTask's serial executor (imports, uploads) until the latch opens (10 s at most). */
    private static CountDownLatch holdBackground () {
        CountDownLatch latch = new CountDownLatch(1);
        // Posting the blocker through AsyncTask.execute puts it on the serial executor, so every
        // task queued after it waits until the latch opens or 10 s pass, whichever comes first.
        AsyncTask.execute(() -> {
            try {
                latch.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        return latch;
    }

    /**
     * Taps the add menu, checks that an ACTION_PICK was requested, and returns picked as its
     * result with RESULT_OK; the screen answers by starting HUDActivity.
     */
    private void pick (UploadsActivity screen, Intent picked) throws Exception {
        shadowOf(screen).clickMenuItem(R.id.mnAdd);
        ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The enqueueing waits until the HUD listens, as the device's slower start of a screen makes it.
        CountDownLatch hudShown = holdBackground();
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        Intent hudIntent = shadowOf(screen).getNextStartedActivity();
        assertEquals(HUDActivity.class.getName(), hudIntent.getComponent().getClassName());
        // Robolectric only records the started intent, so the HUD is built from it by hand and
        // brought to resumed before the latch lets the import run.
        HUDActivity hud = Robolectric.buildActivity(HUDActivity.class, hudIntent).setup().get();
        hudShown.countDown();
        // The import counts as done once the HUD finishes itself; waitFor polls for that.
        waitFor(hud::isFinishing);
    }

    /**
     * Covers both result forms of the picker: two pictures in ClipData, then one in the intent's
     * data. The snackbar counts the files of the last pick (2, then 1), while the header counts
     * the whole queue (2, then 3), which the database also holds.
     */
    @Test
    public void importsOneOrManyPicturesFromTheGalleryIntoTheGrid () throws Exception {
        loginGoogleDrive();
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        Uri[] pictures = {Uri.parse("content://gallery/1"), Uri.parse("content://gallery/2"), Uri.parse("content://gallery/3")};
        for (Uri picture : pictures) {
            shadowOf(app.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(jpeg()));
        }
        UploadsActivity screen = Robolectric.buildActivity(UploadsActivity.class).setup().get();
        // No file is queued yet, so the empty fragment shows.
        assertEquals(R.id.fragmentEmpty, shownFragment(screen));

        // The label is left empty; only the two items' URIs carry the pictures.
        ClipData two = ClipData.newRawUri("", pictures[0]);
        two.addItem(new ClipData.Item(pictures[1]));
        Intent many = new Intent();
        many.setClipData(two);
        pick(screen, many);
        assertEquals(R.id.fragmentQueue, shownFragment(screen));
        assertEquals(2, ((RecyclerView) screen.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals("2 files added to the queue", text(screen, com.google.android.material.R.id.snackbar_text));
        assertEquals("Ready", text(screen, R.id.txtStatus));
        assertEquals("2 files in the queue", text(screen, R.id.txtNumFiles));

        pick(screen, new Intent().setData(pictures[2]));
        assertEquals("1 file added to the queue", text(screen, com.google.android.material.R.id.snackbar_text));
        assertEquals("3 files in the queue", text(screen, R.id.txtNumFiles));
        assertEquals(3, DatabaseManager.get(app).queryFiles().size());
    }

    /**
     * Also checks two links: the premium strip opens PurchaseActivity and the settings item opens
     * SettingsActivity. In edit mode, Save writes only the selected first item to
     * Pictures/UploadCam and leaves edit mode; deleting both items empties the database, removes
     * the photo from disk and brings back the empty fragment.
     */
    @Test
    public void editModeSavesAndDeletesTheSelectedItems () throws Exception {
        loginGoogleDrive();
        SchoolCamFile first = queuePhoto();
        SchoolCamFile second = queuePhoto();
        UploadsActivity screen = Robolectric.buildActivity(UploadsActivity.class).setup().get();
        assertEquals(R.id.fragmentQueue, shownFragment(screen));

        screen.findViewById(R.id.llPremium).performClick();
        assertEquals(PurchaseActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        shadowOf(screen).clickMenuItem(R.id.mnSettings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        shadowOf(screen).clickMenuItem(R.id.mnEdit);
        assertEquals("Select files", screen.getSupportActionBar().getTitle().toString());
        cell(screen, 0).performClick();
        shadowOf(screen).clickMenuItem(R.id.mnSave);
        String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // The first Save only requests WRITE_EXTERNAL_STORAGE; nothing is written until the result
        // arrives.
        assertEquals(storage[0], shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(storage);
        // The shadow records the request but never answers it, so the grant is set on the app and
        // the result is delivered by hand with request code 100.
        screen.onRequestPermissionsResult(100, storage, new int[]{PackageManager.PERMISSION_GRANTED});
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        assertTrue(new File(pictures, "UploadCam/" + first.filename).exists());
        assertFalse(new File(pictures, "UploadCam/" + second.filename).exists());
        assertEquals("The selected items were saved to Pictures", ShadowToast.getTextOfLatestToast());
        assertEquals("Upload queue", screen.getSupportActionBar().getTitle().toString());

        shadowOf(screen).clickMenuItem(R.id.mnEdit);
        cell(screen, 0).performClick();
        cell(screen, 1).performClick();
        shadowOf(screen).clickMenuItem(R.id.mnDelete);
        // Runs the main-thread work the delete posted before the checks below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(DatabaseManager.get(app).queryFiles().isEmpty());
        assertFalse(new File(first.largeImageURL).exists());
        assertEquals(R.id.fragmentEmpty, shownFragment(screen));
    }

    /** The header counts the files left after a delete. */
    @Test
    public void headerCountFollowsADelete () throws Exception {
        loginGoogleDrive();
        queuePhoto();
        queuePhoto();
        UploadsActivity screen = Robolectric.buildActivity(UploadsActivity.class).setup().get();
        shadowOf(screen).clickMenuItem(R.id.mnEdit);
        cell(screen, 0).performClick();
        shadowOf(screen).clickMenuItem(R.id.mnDelete);
        shadowOf(Looper.getMainLooper()).idle();
        // The header keeps the word "files" for a count of one, unlike the snackbar's "1 file",
        // and the test expects that exact text.
        assertEquals("1 files in the queue", text(screen, R.id.txtNumFiles));
    }

    /** A picture copied into the queue never takes a name already taken, as by a copy of the same millisecond. */
    @Test
    public void eachCopyGetsAFileOfItsOwn () throws Exception {
        File queue = app.mediaFileManager.getExternalPrivateFolder(SchoolCamApp.QUEUE_FOLDER, true);
        // Names in this pattern, one for each millisecond of the next 500 ms, are created first,
        // so a copy named from the current time in this pattern would find its name already taken.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss.SSS", Locale.US);
        long now = System.currentTimeMillis();
        for (int ms = 0; ms < 500; ms++) {
            assertTrue(new File(queue, format.format(new Date(now + ms)) + ".jpg").createNewFile());
        }
        for (int i = 1; i <= 3; i++) {
            Uri picture = Uri.parse("content://gallery/" + i);
            shadowOf(app.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(new byte[]{(byte) i}));
            // Each source holds the single byte i, so reading it back proves the copy went to a
            // file of its own and replaced neither a pre-made file nor an earlier copy.
            File copy = new File(Utils.copyToQueueFolder(picture, Utils.IMAGE).getPath());
            assertArrayEquals(new byte[]{(byte) i}, Files.readAllBytes(copy.toPath()));
        }
        // 500 pre-made files plus the 3 copies make 503; one fewer would mean a copy took an
        // existing name.
        assertEquals(503, queue.list().length);
    }

    /**
     * The device starts on mobile data only. With the mobile-data setting off, Start shows the
     * no-Wi-Fi dialog and the queue stays IDLE. With the setting on, Start moves the queue to
     * UPLOADING and Stop moves it back to IDLE before the held upload task runs, so both files
     * stay queued and nothing reaches Drive. With Wi-Fi connected and the setting off again, Start
     * shows no new dialog and both files end up in the account's Drive folder.
     */
    @Test
    public void uploadStartsOnWifiOrWhenMobileDataIsAllowed () throws Exception {
        loginGoogleDrive();
        SchoolCamFile first = queuePhoto();
        SchoolCamFile second = queuePhoto();
        UploadsActivity screen = Robolectric.buildActivity(UploadsActivity.class).setup().get();
        Button button = screen.findViewById(R.id.btnHeader);

        // The device starts with Wi-Fi off and mobile data on; uploading over mobile data is off.
        button.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.no_wifi_error_message), text(dialog, android.R.id.message));
        assertEquals(QueueStatus.IDLE, app.getQueueManager().getStatus());

        app.getPrefs().setIsUploadOn3gAllowed(true);
        // Holds the upload task back so Stop lands before it can run.
        CountDownLatch stopped = holdBackground();
        button.performClick();
        assertEquals(QueueStatus.UPLOADING, app.getQueueManager().getStatus());
        // Lets the posted view updates run before the button and status texts are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Stop", button.getText().toString());
        assertEquals("Uploading", text(screen, R.id.txtStatus));
        button.performClick();
        assertEquals(QueueStatus.IDLE, app.getQueueManager().getStatus());
        assertEquals("Start", button.getText().toString());
        // Stopped before its upload task ran: that task never reaches the service.
        stopped.countDown();
        // This task is queued after the released blocker and the stopped task, so it runs last on
        // the serial executor; once it has run, the stopped task has had its turn.
        CountDownLatch ran = new CountDownLatch(1);
        AsyncTask.execute(ran::countDown);
        waitFor(() -> ran.getCount() == 0);
        assertEquals(2, DatabaseManager.get(app).queryFiles().size());
        assertFalse(new File(cloudRoot, "drive/" + EMAIL + "/" + first.filename).exists());

        app.getPrefs().setIsUploadOn3gAllowed(false);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        button.performClick();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        // Polls until the queue is both empty and idle again, because the upload runs in the
        // background.
        waitFor(() -> DatabaseManager.get(app).queryFiles().isEmpty()
                && app.getQueueManager().getStatus() == QueueStatus.IDLE);
        assertTrue(new File(cloudRoot, "drive/" + EMAIL + "/" + first.filename).exists());
        assertTrue(new File(cloudRoot, "drive/" + EMAIL + "/" + second.filename).exists());
    }

    /**
     * Cancelling the notice is not an answer, so the next pause and resume shows a new dialog. The
     * positive button opens the set URL in a started activity and clears showMediaRelease, after
     * which a resume shows nothing newer than the answered dialog.
     */
    @Test
    public void mediaReleaseNoticeReturnsUntilAnswered () {
        app.getPrefs().setShowMediaRelease(true);
        app.getPrefs().setMediaReleaseMsg("Pupils' photos need their parents' consent.");
        app.getPrefs().setMediaReleaseUrl("https://school.example/consent");
        ActivityController<UploadsActivity> controller = Robolectric.buildActivity(UploadsActivity.class).setup();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Pupils' photos need their parents' consent.", text(notice, android.R.id.message));

        notice.cancel();
        controller.pause().resume();
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotSame(notice, again);
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drains posted main-thread work before the started intent and the prefs are checked.
        shadowOf(Looper.getMainLooper()).idle();
        Intent page = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("https://school.example/consent", page.getDataString());
        assertFalse(app.getPrefs().showMediaRelease());

        controller.pause().resume();
        assertSame(again, ShadowDialog.getLatestDialog());
    }

    /** The add menu asks in a form that a gallery of videos alone also answers. */
    @Test
    public void addMenuReachesAVideoGallery () throws Exception {
        loginGoogleDrive();
        ComponentName videos = new ComponentName("org.videos", "org.videos.Pick");
        IntentFilter filter = new IntentFilter(Intent.ACTION_PICK);
        filter.addDataType("video/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(videos);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(videos, filter);
        UploadsActivity screen = Robolectric.buildActivity(UploadsActivity.class).setup().get();
        shadowOf(screen).clickMenuItem(R.id.mnAdd);
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("org.videos.Pick", app.getPackageManager().resolveActivity(pick, 0).activityInfo.name);
    }

    /** After a row leaves the grid in edit mode, the selection and taps follow the rows that moved up. */
    @Test
    public void selectionFollowsTheRowsThatMoveUp () throws Exception {
        loginGoogleDrive();
        SchoolCamFile first = queuePhoto();
        SchoolCamFile second = queuePhoto();
        queuePhoto();
        queuePhoto();
        UploadsActivity screen = Robolectric.buildActivity(UploadsActivity.class).setup().get();
        shadowOf(screen).clickMenuItem(R.id.mnEdit);
        // Selects the fourth row, which becomes the third once the first row leaves.
        cell(screen, 3).performClick();
        // As when an upload finishes: the first row leaves the grid.
        app.getQueueManager().deleteItem(first);
        shadowOf(Looper.getMainLooper()).idle();
        // Called only for its measure and layout, so the grid rebinds its rows after the removal.
        cell(screen, 0);
        ((RecyclerView) screen.findViewById(R.id.recyclerView)).findViewHolderForAdapterPosition(1).itemView.performClick();
        // Worked case: the rows are first, second, third and fourth, with fourth selected. After
        // first leaves, position 1 holds third, so the tap selects third, and Delete removes third
        // and fourth, leaving only second.
        shadowOf(screen).clickMenuItem(R.id.mnDelete);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, DatabaseManager.get(app).queryFiles().size());
        assertEquals(second.filename, DatabaseManager.get(app).queryFiles().get(0).filename);
    }

    /** A picked item that is neither picture nor video is left out, and the import still ends. */
    @Test
    public void aPickedItemOfAnotherTypeIsLeftOut () throws Exception {
        loginGoogleDrive();
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        Uri picture = Uri.parse("content://gallery/1");
        shadowOf(app.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(jpeg()));
        UploadsActivity screen = Robolectric.buildActivity(UploadsActivity.class).setup().get();
        ClipData two = ClipData.newRawUri("", picture);
        // Its path ends in ".txt", so Gallery reports text/plain; the snackbar and the database
        // count only the picture.
        two.addItem(new ClipData.Item(Uri.parse("content://gallery/note.txt")));
        Intent picked = new Intent();
        picked.setClipData(two);
        pick(screen, picked);
        assertEquals("1 file added to the queue", text(screen, com.google.android.material.R.id.snackbar_text));
        assertEquals(1, DatabaseManager.get(app).queryFiles().size());
    }
}
