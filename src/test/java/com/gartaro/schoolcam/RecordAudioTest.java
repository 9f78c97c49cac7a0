/*
 * Drives RecordAudioActivity with Robolectric's MediaRecorder and MediaPlayer shadows. open queues
 * a JPEG photo and starts the screen for it, optionally passing an audio file that already exists.
 * Repeated clicks on the record button go through record, stop, play and pause, and the tests read
 * the private recorder and mediaPlayer fields by reflection to check their state. Two tests
 * install recorder shadows whose prepare or stop fails; after the failure the recorder must be
 * released and the screen must stay usable. Dialog answers go through MediaInformationTest.answer.
 */
package com.gartaro.schoolcam;

import android.Manifest;
import android.app.Activity;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.gartaro.schoolcam.activities.RecordAudioActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import static com.gartaro.schoolcam.MediaInformationTest.answer;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recording a voice note on RecordAudioActivity. */
public class RecordAudioTest extends AppTestCase {

    /**
     * The photo is 64 by 48 and named with a "lab_" prefix; previousAudio null means nothing has
     * been recorded yet, and setup brings the screen to resumed.
     */
    private ActivityController<RecordAudioActivity> open (String previousAudio) throws IOException {
        File photo = CameraTest.queuedJpeg("lab_20200101_101010.000.jpg", 64, 48);
        return Robolectric.buildActivity(RecordAudioActivity.class,
                RecordAudioActivity.getIntent(app, photo.getPath(), previousAudio)).setup();
    }

    @Test
    public void recordPlayPauseAndSave () throws IOException {
        // With the permission granted, the first click records at once instead of asking for it.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // "lab" is the prefix the note's name must drop.
        app.getPrefs().setLastMediaFilename("lab");
        ActivityController<RecordAudioActivity> controller = open(null);
        RecordAudioActivity screen = controller.get();
        View button = screen.findViewById(R.id.btnRecord);

        button.performClick();
        // The field is read by name, so renaming it in the activity breaks this test.
        MediaRecorder recorder = ReflectionHelpers.getField(screen, "recorder");
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(recorder).getState());
        // Named after the photo, without the last file name's prefix.
        File note = new File(shadowOf(recorder).getOutputPath());
        // From lab_20200101_101010.000.jpg the "lab_" prefix is dropped and the extension becomes
        // .aac.
        assertEquals("20200101_101010.000.aac", note.getName());
        // The shadow recorder writes no file, so a few bytes are written to give the note content
        // to play and keep.
        Files.write(note.toPath(), new byte[]{(byte) 0xFF, (byte) 0xF1, 0x50, (byte) 0x80});

        // The second click stops and releases the recorder, then shows the delete and save
        // buttons.
        button.performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnDeleteAudio).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnSaveAudio).getVisibility());

        // Registers the note as 3000 ms long with no preparation delay, so the shadow player can
        // prepare and start it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(note.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        button.performClick();
        MediaPlayer player = ReflectionHelpers.getField(screen, "mediaPlayer");
        // Playback starts asynchronously, so the test waits before the fourth click pauses it.
        waitFor(player::isPlaying);
        button.performClick();
        assertFalse(player.isPlaying());

        // Save returns the note's path in "extra_audio_path"; closing the screen afterwards must
        // leave the saved file in place.
        screen.findViewById(R.id.btnSaveAudio).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(note.getPath(), shadowOf(screen).getResultIntent().getStringExtra("extra_audio_path"));
        controller.pause().stop().destroy();
        assertTrue(note.exists());
    }

    @Test
    public void deleteAfterConfirmation () throws IOException {
        // A note already in the queue folder is passed as previousAudio, so the delete button
        // shows from the start.
        File note = new File(app.mediaFileManager.getExternalPrivateFolder("sc_queue", true), "note.aac");
        Files.write(note.toPath(), new byte[]{1, 2, 3});
        RecordAudioActivity screen = open(note.getPath()).get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.btnDeleteAudio).getVisibility());

        screen.findViewById(R.id.btnDeleteAudio).performClick();
        // The negative answer keeps the file; the positive one deletes it and hides both buttons
        // without closing the screen.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(note.exists());

        screen.findViewById(R.id.btnDeleteAudio).performClick();
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(note.exists());
        assertEquals(View.GONE, screen.findViewById(R.id.btnDeleteAudio).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.btnSaveAudio).getVisibility());
        assertFalse(screen.isFinishing());
    }

    /** A recorder whose stop fails, as right after its start. */
    @Implements(MediaRecorder.class)
    public static class UnstoppableRecorder extends ShadowMediaRecorder {
        @Implementation
        protected void stop () {
            // Every stop throws, as a recorder does when stopped right after starting.
            throw new IllegalStateException("no audio yet");
        }
    }

    /** A recorder that cannot be prepared is released, and the screen stays ready to record. */
    @Test
    @Config(shadows = CameraTest.FailingRecorder.class)
    public void aRecorderThatCannotBePreparedIsReleased () throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RecordAudioActivity screen = open(null).get();
        screen.findViewById(R.id.btnRecord).performClick();

        // After the failed prepare the field is cleared, an error toast is shown, and no recorded
        // file is kept.
        assertNull(ReflectionHelpers.getField(screen, "recorder"));
        assertEquals("Error while recording", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, screen.findViewById(R.id.btnDeleteAudio).getVisibility());
        assertNull(ReflectionHelpers.getField(screen, "recordedAudioFile"));
    }

    /** A recorder whose stop fails is still released. */
    @Test
    @Config(shadows = UnstoppableRecorder.class)
    public void aRecorderWhoseStopFailsIsReleased () throws IOException {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        RecordAudioActivity screen = open(null).get();
        screen.findViewById(R.id.btnRecord).performClick();
        MediaRecorder recorder = ReflectionHelpers.getField(screen, "recorder");
        // The second click stops; even though stop throws, the recorder must end released.
        screen.findViewById(R.id.btnRecord).performClick();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(recorder).getState());
    }
}
