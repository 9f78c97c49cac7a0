/*
 * Drives CameraActivity under Robolectric and checks what lands in the upload queue and in the
 * NEW_FILES_ENQUEUED broadcasts. Before each test, the superclass's cloud setup runs and then a
 * back camera (id 0) and a front camera (id 1) are registered. The JpegCamera shadow makes every
 * capture a real 640x480 JPEG, so saved photos can be decoded and inspected. Helpers read the
 * queue rows, the broadcast history and the bright pixels of saved pictures. Tests that need pro
 * call makePro before startCamera, because the purchase check must see the paid state before the
 * main looper first runs.
 */
package com.gartaro.schoolcam;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;
import androidx.recyclerview.widget.RecyclerView;

import com.gartaro.datasourceframework.assets.CommonFile;
import com.gartaro.schoolcam.activities.CameraActivity;
import com.gartaro.schoolcam.app.SchoolCamApp;
import com.gartaro.schoolcam.managers.SharedPrefsManager;
import com.gartaro.schoolcam.model.SchoolCamFile;
import com.gartaro.schoolcam.receivers.MediaAssetReceiver;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Taking a photo, recording a video, the camera's controls; MediaAssetReceiver's count. */
@Config(shadows = CameraTest.JpegCamera.class)
public class CameraTest extends AppTestCase {

    /** The camera hardware: hands the app a real JPEG where Robolectric's camera gives no bytes. */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * The Camera being shadowed, injected by Robolectric; it is passed back to the picture
         * callback as the camera argument.
         */
        @RealObject
        private Camera mReal;

        /**
         * The shutter and raw callbacks are ignored; only the jpeg callback is called.
         */
        @Implementation
        protected void takePicture (Camera.ShutterCallback shutter, Camera.PictureCallback raw,
                                    Camera.PictureCallback jpeg) {
            // Called synchronously inside the click, so the app's picture callback has already run
            // when performClick returns. The 640 here is the width takePhotoStraightToTheQueue
            // expects on the row.
            jpeg.onPictureTaken(jpeg(640, 480), mReal);
        }
    }

    /** A recorder that cannot be prepared, as with the storage gone, and whose stop fails, as right after a start. */
    @Implements(MediaRecorder.class)
    public static class FailingRecorder extends ShadowMediaRecorder {
        /**
         * The app sees a checked IOException from prepare, just as a real prepare can throw one.
         */
        @Implementation
        protected void prepare () {
            // The explicit RuntimeException type argument lets the compiler accept the throw
            // without a throws clause, while the IOException itself reaches the caller unchanged.
            CameraTest.<RuntimeException>raise(new IOException("prepare failed"));
        }

        @Implementation
        protected void stop () {
            // Stop fails too, so a cleanup path that stops before releasing has to survive this
            // exception for the controls to come back.
            throw new IllegalStateException("stop failed");
        }
    }

    /** Throws e, a checked IOException included, where the shadowed method declares none. */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> void raise (Throwable e) throws E {
        // The cast is erased at run time, so e is thrown as it is. E only decides what the
        // compiler demands of the caller.
        throw (E) e;
    }

    /**
     * The dark grey fill keeps every pixel's red channel well under brightPixels' 180 threshold,
     * so any bright pixel in a saved picture was drawn by the app.
     */
    private static byte[] jpeg (int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        return out.toByteArray();
    }

    /** A dark grey JPEG in the app's queue folder, where captures are written. */
    static File queuedJpeg (String name, int width, int height) throws IOException {
        // This is the folder that takePhotoStraightToTheQueue finds as the photo's parent.
        File file = new File(SchoolCamApp.getInstance().mediaFileManager.getExternalPrivateFolder("sc_queue", true), name);
        // An existing file with the same name is overwritten.
        Files.write(file.toPath(), jpeg(width, height));
        return file;
    }

    /** Pixels much brighter than the dark pictures: the white watermark text. */
    static int brightPixels (Bitmap bitmap, int left, int top, int right, int bottom) {
        // The rectangle's right and bottom edges are exclusive. For example, (320, 240, 640, 480)
        // gives 320 * 240 = 76800 pixels.
        int[] pixels = new int[(right - left) * (bottom - top)];
        // The stride equals the rectangle's width, so the rows are packed one after another in the
        // array.
        bitmap.getPixels(pixels, 0, right - left, left, top, right - left, bottom - top);
        int count = 0;
        for (int pixel : pixels) {
            // Only the red channel is tested. White text has a red of 255, far above the dark
            // grey, and any other pixel with a red above 180 would be counted too.
            if (Color.red(pixel) > 180) {
                count++;
            }
        }
        return count;
    }

    /** NUM_FILES of every NEW_FILES_ENQUEUED sent so far. */
    private static List<Integer> enqueued () {
        // Counts keep the order of sending. A broadcast without NUM_FILES shows up as -1, so a
        // missing extra fails the list comparisons visibly.
        List<Integer> counts = new ArrayList<>();
        // The whole broadcast history since the test began is reread on each call. A result of [1]
        // therefore means exactly one broadcast, announcing one file.
        for (Intent i : shadowOf(SchoolCamApp.getInstance()).getBroadcastIntents()) {
            if ("com.gartaro.schoolcam.receiver.NEW_FILES_ENQUEUED".equals(i.getAction())) {
                counts.add(i.getIntExtra("com.gartaro.schoolcam.receiver.NUM_FILES", -1));
            }
        }
        return counts;
    }

    /**
     * Items are in the queue manager's own order; the voice-note test relies on the audio coming
     * before the photo.
     */
    private ArrayList<SchoolCamFile> rows () {
        return app.getQueueManager().getItems();
    }

    @Before
    public void cameras () {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
    }

    /**
     * Both permissions are granted before setup runs the create-to-resume lifecycle, so the
     * activity can open the camera without asking.
     */
    private CameraActivity startCamera () {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        return Robolectric.buildActivity(CameraActivity.class).setup().get();
    }

    private static String started (Activity activity) {
        // getNextStartedActivity consumes the intent it returns. Successive calls see successive
        // starts, which is why tests peek first when they need the same intent twice.
        return shadowOf(activity).getNextStartedActivity().getComponent().getShortClassName();
    }

    /**
     * With the information screen off, a capture is saved and queued without any screen in
     * between.
     */
    @Test
    public void takePhotoStraightToTheQueue () {
        app.getPrefs().setShowAnnotationsScreen(false);
        app.getPrefs().setLastMediaFilename("lab");
        CameraActivity camera = startCamera();

        // The click reaches JpegCamera at once. waitFor then idles the main looper until the
        // background save has sent its broadcast.
        camera.findViewById(R.id.btnCapture).performClick();
        waitFor(() -> !enqueued().isEmpty());

        assertEquals(Arrays.asList(1), enqueued());
        assertEquals(1, rows().size());
        SchoolCamFile row = rows().get(0);
        File photo = new File(row.largeImageURL);
        assertEquals("sc_queue", photo.getParentFile().getName());
        // Without the information screen the last file name is not used.
        assertTrue(photo.getName(), photo.getName().matches("\\d{8}_\\d{6}\\.\\d{3}\\.jpg"));
        assertEquals(CommonFile.FileType.PHOTO, row.assetType);
        // No upload folder is chosen in this test, and the row's album id is "root".
        assertEquals("root", row.photoAlbum.albumId);
        assertEquals(640f, row.width, 0f);
        // The medium-size and thumbnail versions are separate files written next to the capture.
        assertTrue(row.mediumImageURL.endsWith("-med.jpg") && new File(row.mediumImageURL).exists());
        assertTrue(row.thumbnailImageURL.endsWith("-thumb.jpg") && new File(row.thumbnailImageURL).exists());
        // The capture button must be enabled again once the save is done, or the next photo could
        // not be taken.
        assertTrue(camera.findViewById(R.id.btnCapture).isEnabled());
    }

    @Test
    public void takePhotoOpensTheInformationScreenWhenOn () {
        // The information-screen setting is left untouched, so its default applies, and the test
        // shows that default is on.
        app.getPrefs().setLastMediaFilename("lab");
        CameraActivity camera = startCamera();

        camera.findViewById(R.id.btnCapture).performClick();

        // Peeked before started() consumes it, so both calls read the same intent.
        Intent next = shadowOf(camera).peekNextStartedActivity();
        assertEquals(".activities.CameraMediaInformationActivity", started(camera));
        // Unlike the queue-only path, the information screen gets a file name prefixed with the
        // last media file name.
        assertTrue(new File(next.getStringExtra("extra_uri")).getName().startsWith("lab_"));
        // Nothing is broadcast yet: queuing waits for the information screen to save.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    @Test
    public void takePhotoWithAutomaticAnnotations () throws IOException {
        SharedPrefsManager prefs = app.getPrefs();
        prefs.setShowAnnotationsScreen(false);
        prefs.setAutomaticAnnotations(true);
        prefs.setMetadataAnnotations(true);
        prefs.setAnnotationsAuthor(true);
        prefs.setAnnotationsAuthorText("Ms Smith");
        prefs.setAnnotationsCopyright(true);
        prefs.setAnnotationsCopyrightText("Hill School");
        CameraActivity camera = startCamera();

        camera.findViewById(R.id.btnCapture).performClick();
        waitFor(() -> !enqueued().isEmpty());

        String photo = rows().get(0).largeImageURL;
        ExifInterface exif = new ExifInterface(photo);
        assertEquals("Ms Smith", exif.getAttribute(ExifInterface.TAG_ARTIST));
        assertEquals("Hill School", exif.getAttribute(ExifInterface.TAG_COPYRIGHT));
        // The watermark is drawn in the default corner, the bottom right.
        Bitmap saved = BitmapFactory.decodeFile(photo);
        // Each quadrant holds 320 * 240 = 76800 pixels. The bottom-right one must hold over 100
        // bright pixels of text, and the top-left one none.
        assertTrue(brightPixels(saved, 320, 240, 640, 480) > 100);
        assertEquals(0, brightPixels(saved, 0, 0, 320, 240));
    }

    @Test
    public void photoWithVoiceNoteIsAnnouncedOnceWithBothFiles () throws IOException {
        // The activity must be alive for MediaAssetReceiver to be registered;
        // pauseReleasesTheCameraAndRecordingLocks shows the registration lasts until destroy.
        startCamera();
        File photo = queuedJpeg("lab_1.jpg", 320, 240);
        // The audio file shares the photo's base name and folder.
        File audio = new File(photo.getParentFile(), "lab_1.aac");
        Files.write(audio.toPath(), new byte[]{1, 2, 3});

        // What the information screen sends on save with a voice note.
        Intent taken = new Intent(MediaAssetReceiver.PHOTO_TAKEN_BROADCAST);
        taken.putExtra(MediaAssetReceiver.MEDIA_URI, Uri.fromFile(photo).toString());
        taken.putExtra(MediaAssetReceiver.AUDIO_MEDIA_URI, Uri.fromFile(audio).toString());
        app.sendBroadcast(taken);
        // The single photo broadcast yields two rows, the audio first, and one announcement
        // counting both files.
        waitFor(() -> rows().size() == 2);

        assertEquals(Arrays.asList(2), enqueued());
        assertEquals(CommonFile.FileType.AUDIO, rows().get(0).assetType);
        assertEquals(CommonFile.FileType.PHOTO, rows().get(1).assetType);
    }

    @Test
    public void cameraStartsWhenItsPermissionIsGranted () {
        // Camera granted before, microphone declined now: the preview starts.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Only the microphone is still missing, so only RECORD_AUDIO is requested.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(camera).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
        // The microphone is refused, yet the preview view is still added to camera_preview.
        camera.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(1, ((ViewGroup) camera.findViewById(R.id.camera_preview)).getChildCount());

        // Camera declined, microphone granted: no preview.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // This time the camera is denied and the microphone not yet granted, so both are
        // requested.
        camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        asked = shadowOf(camera).getLastRequestedPermission();
        assertEquals(2, asked.requestedPermissions.length);
        // The grant matches the answer passed next, so the shadow's permission state and the
        // result array agree.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        camera.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED});
        assertEquals(0, ((ViewGroup) camera.findViewById(R.id.camera_preview)).getChildCount());
    }

    @Test
    public void cameraControls () {
        CameraActivity camera = startCamera();
        // The open Camera is read from the activity's private field, so its parameters and release
        // state can be checked.
        Camera back = ReflectionHelpers.getField(camera, "mCamera");

        // Flash: the camera starts on auto; taps go on, off, auto.
        for (String mode : new String[]{"on", "off", "auto"}) {
            // Three taps starting from auto give on, then off, then back to auto.
            camera.findViewById(R.id.btnFlash).performClick();
            assertEquals(mode, back.getParameters().getFlashMode());
        }

        // Switch camera: the front one opens, without the resolution choice; and back again.
        camera.findViewById(R.id.btnToggleCamera).performClick();
        // Id 1 is the front camera. The back one is released before it opens.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(back).isReleased());
        assertEquals(View.INVISIBLE, camera.findViewById(R.id.btnChangeResolution).getVisibility());
        camera.findViewById(R.id.btnToggleCamera).performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.btnChangeResolution).getVisibility());

        // Options popup: the annotation screen off lets automatic annotations be switched on.
        camera.findViewById(R.id.btnOptions).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        View auto = popup.getContentView().findViewById(R.id.swAutoAnnotations);
        // The automatic-annotations switch is disabled while the information screen is on, its
        // default.
        assertFalse(auto.isEnabled());
        popup.getContentView().findViewById(R.id.swEditAnnotate).performClick();
        assertFalse(app.getPrefs().getShowAnnotationsScreen());
        // The switch is put in the pressed state before the click.
        auto.setPressed(true);
        auto.performClick();
        assertTrue(app.getPrefs().getAutomaticAnnotations());
        // Opening the settings screen also dismisses the popup.
        popup.getContentView().findViewById(R.id.tvAnnotationSettings).performClick();
        assertEquals(".activities.AnnotationSettingsActivity", started(camera));
        assertFalse(popup.isShowing());

        // The logo opens the uploads screen; the upgrade banner the purchase screen.
        camera.findViewById(R.id.btnLogo).performClick();
        // Peeked first to check the extra, since started() below consumes the same intent.
        assertEquals("CameraActivity", shadowOf(camera).peekNextStartedActivity()
                .getStringExtra(CameraActivity.CALLING_ACTIVITY));
        assertEquals(".activities.UploadsActivity", started(camera));
        camera.findViewById(R.id.llPremium).performClick();
        assertEquals(".activities.PurchaseActivity", started(camera));

        // Not pro: video, the folder and the resolution ask for the upgrade and change nothing.
        camera.findViewById(R.id.btnAlternativeMode).performClick();
        assertUpgradeAsked(camera, R.string.upgrade_msg_video);
        camera.findViewById(R.id.btnCapture).performClick();
        // The refused switch left no recorder behind, so the capture click did not start a
        // recording.
        assertNull(ReflectionHelpers.getField(camera, "mMediaRecorder"));
        camera.findViewById(R.id.btnFolder).performClick();
        assertUpgradeAsked(camera, R.string.upgrade_msg_gdrive);
        // Picking the third size without pro brings up the upgrade dialog; a width of 0 shows no
        // resolution was saved.
        showResolutions(camera).findViewHolderForAdapterPosition(2).itemView.performClick();
        assertUpgradeAsked(camera, R.string.upgrade_msg_resolution);
        assertEquals(0, app.getPrefs().getSelectedResolutionWidth());
    }

    private void assertUpgradeAsked (Activity camera, int message) {
        // One idle pass lets the dialog show before it is read; the second one, after the click,
        // lets the purchase screen be started.
        waitFor(() -> true);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(camera.getString(message), ((TextView) dialog.findViewById(android.R.id.message)).getText());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals(".activities.PurchaseActivity", started(camera));
    }

    private RecyclerView showResolutions (Activity camera) {
        camera.findViewById(R.id.btnChangeResolution).performClick();
        // The list sits in a dialog that is never laid out on its own screen.
        RecyclerView sizes = ShadowDialog.getLatestDialog().findViewById(R.id.rvResolution);
        // Measuring and laying out at a fixed 480x800 makes the RecyclerView bind its holders, so
        // findViewHolderForAdapterPosition(2) finds one.
        sizes.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        sizes.layout(0, 0, 480, 800);
        return sizes;
    }

    @Test
    public void proControls () {
        makePro();
        CameraActivity camera = startCamera();
        // For pro users the upgrade banner is gone.
        assertEquals(View.GONE, camera.findViewById(R.id.llPremium).getVisibility());

        // The resolution sheet lists the camera's three sizes; a choice is kept.
        RecyclerView sizes = showResolutions(camera);
        // The third item is 800x600, as the asserts below show.
        assertEquals(3, sizes.getAdapter().getItemCount());
        sizes.findViewHolderForAdapterPosition(2).itemView.performClick();
        assertEquals(800, app.getPrefs().getSelectedResolutionWidth());
        assertEquals(600, app.getPrefs().getSelectedResolutionHeight());
        Camera back = ReflectionHelpers.getField(camera, "mCamera");
        // The chosen size is applied to the open camera's parameters straight away, not only
        // stored.
        assertEquals(800, back.getParameters().getPictureSize().width);

        // The folder button picks the upload folder, then shows it.
        camera.findViewById(R.id.btnFolder).performClick();
        // The folder screen is started for a result. receiveResult then delivers the extras that
        // screen would return.
        ShadowActivity.IntentForResult folders = shadowOf(camera).getNextStartedActivityForResult();
        assertEquals(".activities.FoldersActivity", folders.intent.getComponent().getShortClassName());
        shadowOf(camera).receiveResult(folders.intent, Activity.RESULT_OK, new Intent()
                .putExtra("FOLDER_ID", "f1").putExtra("FOLDER_NAME", "Trips").putExtra("FOLDER_PATH", "/Trips"));
        assertEquals("Trips", ((Button) camera.findViewById(R.id.btnFolder)).getText().toString());
        assertEquals("f1", app.getPrefs().driveFolderId());
        assertEquals("/Trips", app.getPrefs().driveFolderPath());
    }

    @Test
    public void recordVideoWhenPro () throws IOException {
        makePro();
        app.getPrefs().setShowAnnotationsScreen(false);
        // A high-quality profile is registered for camera 0, the back camera opened at start.
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, 320, 240, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        CameraActivity camera = startCamera();

        // Switching to video mode, then capturing, starts a recording.
        camera.findViewById(R.id.btnAlternativeMode).performClick();
        camera.findViewById(R.id.btnCapture).performClick();
        MediaRecorder recorder = ReflectionHelpers.getField(camera, "mMediaRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // What the recorder writes, and what the media framework reads back from it.
        String video = shadowOf(recorder).getOutputPath();
        // The file at the recorder's output path must exist for the later queueing.
        Files.write(new File(video).toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // Metadata is keyed by that path. The width of 320 given here is what the row's width
        // reads back.
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(video, MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // The frame is registered at 1,000,000 µs, one second into the 2000 ms clip.
        ShadowMediaMetadataRetriever.addFrame(video, 1000000, Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888));

        // The second capture click stops the recording and releases the recorder.
        camera.findViewById(R.id.btnCapture).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        waitFor(() -> !enqueued().isEmpty());

        assertEquals(Arrays.asList(1), enqueued());
        SchoolCamFile row = rows().get(0);
        assertEquals(CommonFile.FileType.VIDEO, row.assetType);
        // The queued row points at the recorder's own output file, not at a copy.
        assertEquals(video, row.largeImageURL);
        assertEquals(320f, row.width, 0f);
        assertTrue(row.thumbnailImageURL.endsWith("-thumb.jpg") && new File(row.thumbnailImageURL).exists());
    }

    /**
     * Does not make the app pro; without pro the mode switch asks for the upgrade instead, as
     * cameraControls shows.
     */
    private void startRecording (CameraActivity camera) {
        camera.findViewById(R.id.btnAlternativeMode).performClick();
        camera.findViewById(R.id.btnCapture).performClick();
    }

    /**
     * Checks that what recording changes (locked orientation, keep-screen-on, hidden options and
     * folder buttons) is back to normal.
     */
    private static void assertControlsBack (CameraActivity camera) {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, camera.getRequestedOrientation());
        assertEquals(0, camera.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals(View.VISIBLE, camera.findViewById(R.id.btnOptions).getVisibility());
        assertEquals(View.VISIBLE, camera.findViewById(R.id.btnFolder).getVisibility());
    }

    /** A pause gives back the camera and what recording locked; a resume opens it again; a destroy unregisters. */
    @Test
    public void pauseReleasesTheCameraAndRecordingLocks () {
        makePro();
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, 320, 240, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The controller is kept so the test can drive pause, resume and destroy itself.
        ActivityController<CameraActivity> controller = Robolectric.buildActivity(CameraActivity.class).setup();
        CameraActivity camera = controller.get();
        startRecording(camera);
        assertEquals(View.GONE, camera.findViewById(R.id.btnOptions).getVisibility());
        Camera first = ReflectionHelpers.getField(camera, "mCamera");

        // Pausing in the middle of a recording must release the camera and restore the controls.
        controller.pause();
        assertTrue(shadowOf(first).isReleased());
        assertControlsBack(camera);
        // Resume opens a new Camera object, which is not released.
        controller.resume();
        Camera again = ReflectionHelpers.getField(camera, "mCamera");
        assertFalse(shadowOf(again).isReleased());

        Intent taken = new Intent(MediaAssetReceiver.PHOTO_TAKEN_BROADCAST);
        assertTrue(shadowOf(app).hasReceiverForIntent(taken));
        // Unregistering on destroy stops broadcasts from reaching an activity that is gone.
        controller.pause().stop().destroy();
        assertFalse(shadowOf(app).hasReceiverForIntent(taken));
    }

    /** A recorder that cannot be prepared is released, and the controls come back. */
    @Test
    @Config(shadows = {JpegCamera.class, FailingRecorder.class})
    public void aVideoThatCannotStartGivesTheControlsBack () {
        // Pro is needed so the mode switch starts a recording. FailingRecorder's prepare then
        // fails, leaving no recorder and the controls restored.
        makePro();
        ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                2000000, 30, 320, 240, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        CameraActivity camera = startCamera();
        startRecording(camera);

        assertNull(ReflectionHelpers.getField(camera, "mMediaRecorder"));
        assertControlsBack(camera);
    }

    /** The front camera's pictures turn with the display the mirrored way; its video takes its own profile. */
    @Test
    public void frontCameraTakesItsOwnRotationAndProfile () {
        makePro();
        // Registering id 1 again replaces the front camera set up in @Before, now with orientation
        // 270.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        ShadowCamcorderProfile.addProfile(1, CamcorderProfile.QUALITY_HIGH, ShadowCamcorderProfile.createProfile(
                30, CamcorderProfile.QUALITY_HIGH, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                1000000, 30, 176, 144, MediaRecorder.AudioEncoder.AAC, 96000, 44100, 1));
        CameraActivity camera = startCamera();
        // The display is turned to 90 degrees before switching cameras, so the rotation is
        // computed with it.
        shadowOf(camera.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);

        camera.findViewById(R.id.btnToggleCamera).performClick();
        Camera opened = ReflectionHelpers.getField(camera, "mCamera");
        // For a front camera the rotation is (orientation + display degrees) % 360 = (270 + 90) %
        // 360 = 0. The back camera's formula would give (270 - 90 + 360) % 360 = 180.
        assertEquals(0, shadowOf(opened.getParameters()).getRotation());

        startRecording(camera);
        MediaRecorder recorder = ReflectionHelpers.getField(camera, "mMediaRecorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // A width of 176 comes from the profile registered for id 1; no profile is registered for
        // the back camera here.
        assertEquals(176, shadowOf(recorder).getVideoWidth());
    }

    /** A damaged recording, with no frame for a thumbnail and no dimensions, is still queued. */
    @Test
    public void aVideoWithoutFramesOrDimensionsIsStillQueued () throws IOException {
        // Only the receiver is needed here, and no pro, since the broadcast is sent directly.
        startCamera();
        File video = new File(app.mediaFileManager.getExternalPrivateFolder("sc_queue", true), "broken.mp4");
        // No metadata or frame is registered for this path, so the app reads neither dimensions
        // nor a thumbnail frame.
        Files.write(video.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});

        app.sendBroadcast(new Intent(MediaAssetReceiver.VIDEO_TAKEN_BROADCAST)
                .putExtra(MediaAssetReceiver.MEDIA_URI, Uri.fromFile(video).toString()));
        waitFor(() -> !enqueued().isEmpty());

        assertEquals(Arrays.asList(1), enqueued());
        assertEquals(video.getPath(), rows().get(0).largeImageURL);
        // With no dimensions available, the row's width stays 0.
        assertEquals(0f, rows().get(0).width, 0f);
    }
}
