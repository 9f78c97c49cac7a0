/*
 * Checks SettingsActivity's list and buttons after a Google Drive login. The first two rows'
 * switches, for uploading right away and for uploading on mobile data, must be saved to the shared
 * prefs. The third row sends the app log by e-mail, and the About button opens AboutActivity.
 */
package com.gartaro.schoolcam;

import android.content.Intent;
import android.util.Log;
import android.widget.ListView;

import androidx.appcompat.widget.SwitchCompat;

import com.gartaro.schoolcam.activities.AboutActivity;
import com.gartaro.schoolcam.activities.SettingsActivity;
import com.gartaro.schoolcam.app.SchoolCamApp;
import com.gartaro.schoolcam.managers.SharedPrefsManager;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The settings screen (its log out is in LoginTest). */
public class SettingsTest extends AppTestCase {

    @Test
    public void j14SwitchesAreSavedAndTheLogGoesByEmail () {
        loginGoogleDrive();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.lvSettings);
        // Measured and laid out by hand so the rows exist as child views before getChildAt reads
        // them.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);

        SwitchCompat immediately = list.getChildAt(0).findViewById(R.id.optionSwicth);
        SwitchCompat mobileData = list.getChildAt(1).findViewById(R.id.optionSwicth);
        assertTrue(immediately.isChecked());
        assertFalse(mobileData.isChecked());
        immediately.performClick();
        mobileData.performClick();
        // A fresh SharedPrefsManager reads what was stored, while the app's own prefs object must
        // report the change too.
        SharedPrefsManager stored = new SharedPrefsManager(app);
        assertFalse(stored.uploadImmediately());
        assertTrue(stored.isUploadOn3GAllowed());
        assertFalse(app.getPrefs().uploadImmediately());

        // A known log line that the send-log mail's text must contain, which shows the log goes
        // into the body.
        Log.i(SchoolCamApp.TAG, "settings test marker 7f3a");
        list.getChildAt(2).performClick();
        Intent mail = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(app.getString(R.string.send_log_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("settings test marker 7f3a"));

        settings.findViewById(R.id.btnAbout).performClick();
        assertEquals(AboutActivity.class.getName(),
                shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
