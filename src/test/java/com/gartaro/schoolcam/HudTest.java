package com.gartaro.schoolcam;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.gartaro.schoolcam.activities.HUDActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The overlay rules (its start by an import and its close on enqueueing run in UploadsScreenTest's pick):
 * Back leaves it up, the enqueued broadcast closes it, no text hides the text line.
 */
public class HudTest extends AppTestCase {

    @Test
    public void hudIgnoresBackAndClosesOnEnqueuedFiles () {
        HUDActivity hud = Robolectric.buildActivity(HUDActivity.class,
                new Intent(app, HUDActivity.class).putExtra(HUDActivity.HUD_TEXT, "Importing…")).setup().get();
        assertEquals("Importing…", ((TextView) hud.findViewById(R.id.text)).getText().toString());
        hud.onBackPressed();
        assertFalse(hud.isFinishing());

        // What MediaAssetReceiver sends once the imported files are queued.
        app.sendBroadcast(new Intent("com.gartaro.schoolcam.receiver.NEW_FILES_ENQUEUED")
                .putExtra("com.gartaro.schoolcam.receiver.NUM_FILES", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hud.isFinishing());

        HUDActivity silent = Robolectric.buildActivity(HUDActivity.class).setup().get();
        assertEquals(View.GONE, silent.findViewById(R.id.text).getVisibility());
    }

    /** The broadcast also closes the overlay while it is paused, as with the screen off. */
    @Test
    public void hudClosesOnEnqueuedFilesWhilePaused () {
        ActivityController<HUDActivity> hud = Robolectric.buildActivity(HUDActivity.class).setup().pause().stop();
        app.sendBroadcast(new Intent("com.gartaro.schoolcam.receiver.NEW_FILES_ENQUEUED"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(hud.get().isFinishing());
    }
}
