/*
 * Opens CameraMediaInformationActivity on a JPEG that CameraTest queues with a "lab_" name and
 * checks how the screen describes and handles the capture. Prefs set before opening decide the
 * starting name, the author and the watermark. A voice note comes back as an activity result, and
 * the save menu renames the files, writes the EXIF author and sends a single broadcast. The
 * watermark is found by counting bright pixels in parts of the 320 by 240 image: the bottom-right
 * quarter for its corner, a lower band further left for a long name. Leaving through home or back
 * asks for confirmation before deleting.
 */
package com.gartaro.schoolcam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.exifinterface.media.ExifInterface;

import com.gartaro.schoolcam.activities.CameraMediaInformationActivity;
import com.gartaro.schoolcam.activities.RecordAudioActivity;
import com.gartaro.schoolcam.managers.SharedPrefsManager;
import com.gartaro.schoolcam.receivers.MediaAssetReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import static com.gartaro.schoolcam.CameraTest.brightPixels;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Describing a capture on CameraMediaInformationActivity. */
public class MediaInformationTest extends AppTestCase {

    /**
     * Set by open so a test can check later whether the queued file was moved or deleted.
     */
    private File photo;

    private CameraMediaInformationActivity open () throws IOException {
        photo = CameraTest.queuedJpeg("lab_20200101_101010.000.jpg", 320, 240);
        return Robolectric.buildActivity(CameraMediaInformationActivity.class,
                CameraMediaInformationActivity.getIntent(app, photo.getPath(), 0)).setup().get();
    }

    @Test
    public void describeAndSave () throws IOException {
        SharedPrefsManager prefs = app.getPrefs();
        // These prefs are set before open so the screen starts from them: the name field shows
        // "lab", and the author goes into the saved file.
        prefs.setLastMediaFilename("lab");
        prefs.setMetadataAnnotations(true);
        prefs.setAnnotationsAuthor(true);
        prefs.setAnnotationsAuthorText("Ms Smith");
        CameraMediaInformationActivity info = open();

        EditText name = info.findViewById(R.id.etFilename);
        assertEquals("lab", name.getText().toString());
        // The preview carries the watermark in its corner, the bottom right.
        Bitmap preview = ((BitmapDrawable) ((ImageView) info.findViewById(R.id.ivPhoto)).getDrawable()).getBitmap();
        // On the 320 by 240 preview the bottom-right quarter holds bright pixels and the top-left
        // quarter none.
        assertTrue(brightPixels(preview, 160, 120, 320, 240) > 0);
        assertEquals(0, brightPixels(preview, 0, 0, 160, 120));

        // A voice note, recorded on its own screen.
        info.findViewById(R.id.btnRecordAudio).performClick();
        ShadowActivity.IntentForResult record = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(RecordAudioActivity.class.getName(), record.intent.getComponent().getClassName());
        // The note is named from the timestamp part of the photo's name, and its label adds the
        // current "lab_" prefix.
        File note = new File(photo.getParentFile(), "20200101_101010.000.aac");
        Files.write(note.toPath(), new byte[]{1, 2, 3});
        shadowOf(info).receiveResult(record.intent, Activity.RESULT_OK,
                new Intent().putExtra(CameraMediaInformationActivity.EXTRA_AUDIO_PATH, note.getPath()));
        TextView label = info.findViewById(R.id.tvAudioFilename);
        assertEquals(View.VISIBLE, label.getVisibility());
        assertEquals("lab_20200101_101010.000.aac", label.getText().toString());

        // Saved under a new name: renamed, annotated and announced with its voice note.
        name.setText("trip");
        // clickMenuItem returns true only when the activity handled the save item.
        assertTrue(shadowOf(info).clickMenuItem(R.id.mnSave));
        assertTrue(info.isFinishing());
        assertEquals("trip", prefs.getLastMediaFilename());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // Exactly one broadcast goes out, and it carries both the photo's and the voice note's
        // URIs.
        assertEquals(1, sent.size());
        assertEquals(MediaAssetReceiver.PHOTO_TAKEN_BROADCAST, sent.get(0).getAction());
        File saved = new File(Uri.parse(sent.get(0).getStringExtra(MediaAssetReceiver.MEDIA_URI)).getPath());
        File audio = new File(Uri.parse(sent.get(0).getStringExtra(MediaAssetReceiver.AUDIO_MEDIA_URI)).getPath());
        assertTrue(saved.getName(), saved.getName().startsWith("trip_") && saved.exists());
        // The queued photo and the note are moved, not copied: the originals are gone, and the
        // audio takes the saved photo's base name with .aac.
        assertFalse(photo.exists());
        assertEquals(saved.getName().replace(".jpg", ".aac"), audio.getName());
        assertTrue(audio.exists() && !note.exists());
        // With author annotations on, the author text is written to the EXIF artist tag.
        assertEquals("Ms Smith", new ExifInterface(saved.getPath()).getAttribute(ExifInterface.TAG_ARTIST));
        assertTrue(brightPixels(BitmapFactory.decodeFile(saved.getPath()), 160, 120, 320, 240) > 0);
    }

    @Test
    public void deleteAfterConfirmation () throws IOException {
        CameraMediaInformationActivity info = open();

        assertTrue(shadowOf(info).clickMenuItem(android.R.id.home));
        // Home asks first, and the negative answer keeps both the file and the screen.
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(photo.exists());
        assertFalse(info.isFinishing());

        info.onBackPressed();
        // Back asks as well, and the positive answer deletes the file and finishes without a
        // broadcast.
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(photo.exists());
        assertTrue(info.isFinishing());
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
    }

    static void answer (int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs the work the click posted before the caller checks the result.
        waitFor(() -> true);
    }

    /** A name typed and saved at once, without leaving the field, is the one in the saved watermark. */
    @Test
    public void savedWatermarkCarriesTheNameJustTyped () throws IOException {
        app.getPrefs().setLastMediaFilename("lab");
        app.getPrefs().setAnnotationsFilename(true);
        CameraMediaInformationActivity info = open();
        ((EditText) info.findViewById(R.id.etFilename)).setText("field_trip_to_the_science_museum");
        shadowOf(info).clickMenuItem(R.id.mnSave);

        String saved = shadowOf(app).getBroadcastIntents().get(0).getStringExtra(MediaAssetReceiver.MEDIA_URI);
        // The check uses the lower band from x 100 to 200, further left than the corner quarter
        // checked in describeAndSave.
        assertTrue(brightPixels(BitmapFactory.decodeFile(Uri.parse(saved).getPath()), 100, 120, 200, 240) > 0);
    }
}
