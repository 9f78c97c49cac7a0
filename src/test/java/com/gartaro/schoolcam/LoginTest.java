/*
 * Covers the sign-in, start-up and logout paths and checks the state each leaves behind: the login
 * service in prefs (0 after Google Drive, 1 after Dropbox, -1 with nobody logged in), the top
 * folder's id and name, and the service manager. Sign-in results come from SignIn: a chooser
 * result for Google Drive, and stored Dropbox credentials read after LoginActivity pauses and
 * resumes. answerDialog clicks the confirmation once it shows, and waitForStart waits for a
 * recorded activity start and checks its class.
 */
package com.gartaro.schoolcam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.dropbox.core.android.AuthActivity;
import com.gartaro.datasourceframework.servicemanager.DropboxServiceManager;
import com.gartaro.datasourceframework.servicemanager.GDriveServiceManager;
import com.gartaro.schoolcam.activities.CameraActivity;
import com.gartaro.schoolcam.activities.LoginActivity;
import com.gartaro.schoolcam.activities.SettingsActivity;
import com.gartaro.schoolcam.activities.UploadsActivity;
import com.gartaro.schoolcam.auth.AuthManager;
import com.gartaro.schoolcam.interfaces.IAdditionalAuthListener;
import com.gartaro.stubs.SignIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start, Google Drive and Dropbox login, logout and authentication errors; the login confirmation. */
public class LoginTest extends AppTestCase {

    private static void answerDialog (int button) {
        // The dialog may appear only after background work, so the wait lasts until it exists and
        // is showing; the idle afterwards runs whatever the click posted.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void waitForStart (Activity activity, Class<?> screen) {
        ShadowActivity shadow = shadowOf(activity);
        // Peeking waits without taking the intent off the queue, and getNextStartedActivity then
        // takes it, so a later check sees only newer starts.
        waitFor(() -> shadow.peekNextStartedActivity() != null);
        assertEquals(screen.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    /** Opens the Dropbox sign-in from LoginActivity's button and comes back with token. */
    private ActivityController<LoginActivity> dropboxSignIn (String token) {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        controller.get().findViewById(R.id.btnDropboxLogin).performClick();
        assertEquals(AuthActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // Stores the token and account id as if the Dropbox sign-in screen had finished. The pause
        // and resume that follow return LoginActivity to the foreground, where it picks them up.
        SignIn.completeDropboxAuth(token, "dbid:1");
        controller.pause().resume();
        return controller;
    }

    @Test
    public void j1StartRestoresTheStoredLoginAndOpensTheCamera () {
        loginGoogleDrive();
        // Re-running start-up restores the login stored by loginGoogleDrive, and the checks below
        // read the restored state.
        app.onCreate();

        assertEquals(0, app.getPrefs().getLoginService());
        assertEquals("My Drive", app.getPrefs().driveFolderName());
        assertTrue(app.getServiceManager() instanceof GDriveServiceManager);
        assertTrue(app.getServiceManager().isAuthorized());
        assertEquals(EMAIL, app.getServiceManager().getUserId());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With a restored login, LoginActivity goes straight to the camera and finishes.
        waitForStart(login, CameraActivity.class);
        assertTrue(login.isFinishing());
    }

    /** The app's receivers carry no export flag, which Android 14 refuses to apps targeting it. */
    @Test
    public void targetsAnSdkThatTakesReceiversWithoutExportFlag () {
        assertTrue(app.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.UPSIDE_DOWN_CAKE);
    }

    @Test
    public void j2GoogleDriveLoginEndsOnTheUploadsScreen () {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(shadowOf(login).getNextStartedActivity());
        login.findViewById(R.id.btnGDriveLogin).performClick();
        // The chooser is started for a result with request code 1, and the test expects the same
        // intent in the plain started queue as well.
        ShadowActivity.IntentForResult chooser = shadowOf(login).getNextStartedActivityForResult();
        assertEquals(1, chooser.requestCode);
        assertEquals(chooser.intent, shadowOf(login).getNextStartedActivity());

        shadowOf(login).receiveResult(chooser.intent, Activity.RESULT_OK, SignIn.googleChooserResult(EMAIL));
        // The HUD layout shows while the confirmation dialog is pending, and the positive answer
        // completes the login.
        assertEquals(View.VISIBLE, login.findViewById(R.id.hudLayout).getVisibility());
        answerDialog(Dialog.BUTTON_POSITIVE);
        waitForStart(login, UploadsActivity.class);

        assertEquals(0, app.getPrefs().getLoginService());
        // A new login starts at the top folder, with id "root" and the service's top-folder name.
        assertEquals("root", app.getPrefs().driveFolderId());
        assertEquals("My Drive", app.getPrefs().driveFolderName());
        assertEquals(EMAIL, app.getServiceManager().getUserId());
        assertTrue(app.getServiceManager().isAuthorized());
    }

    @Test
    public void j3DropboxLoginEndsOnTheUploadsScreen () {
        LoginActivity login = dropboxSignIn(DROPBOX_TOKEN).get();
        answerDialog(Dialog.BUTTON_POSITIVE);
        waitForStart(login, UploadsActivity.class);

        DropboxServiceManager manager = (DropboxServiceManager) app.getServiceManager();
        // The token handed back by the sign-in is the one the manager stores and reads.
        assertEquals(DROPBOX_TOKEN, manager.readAccessToken());
        assertEquals(EMAIL, manager.getUserId());
        assertEquals(1, app.getPrefs().getLoginService());
        assertEquals("root", app.getPrefs().driveFolderId());
        assertEquals("My Dropbox", app.getPrefs().driveFolderName());
    }

    @Test
    public void j4LogoutFromSettingsClosesTheScreensAndOpensLogin () {
        loginGoogleDrive();
        // The exception-list timestamp is set one hour ahead (now in seconds plus 3600), so
        // logout's reset to 0 can be seen.
        app.getPrefs().setExceptionListTimestamp(System.currentTimeMillis() / 1000 + 3600);
        UploadsActivity uploads = Robolectric.buildActivity(UploadsActivity.class).setup().get();
        shadowOf(uploads).clickMenuItem(R.id.mnSettings);
        Intent settingsIntent = shadowOf(uploads).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, settingsIntent).setup().get();

        settings.findViewById(R.id.btnLogout).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(app.getServiceManager());
        assertEquals(-1, app.getPrefs().getLoginService());
        assertEquals(0, app.getPrefs().getExceptionListTimestamp());
        // A freshly made GDriveServiceManager finds no user, so logout cleared the stored account
        // and not only the app's manager.
        assertNull(new GDriveServiceManager(app, app).getUserId());
        assertTrue(uploads.isFinishing());
        assertTrue(settings.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void j4RejectedTokenShowsTheErrorAndLogsOut () {
        // The server rejects this token. The error code is shown in a toast, no confirmation
        // dialog opens, and the app logs out and starts LoginActivity from the application
        // context.
        dropboxSignIn("revoked-token");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        assertTrue(ShadowToast.getTextOfLatestToast().contains("invalid_access_token"));
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(app.getServiceManager());
        assertEquals(-1, app.getPrefs().getLoginService());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void declinedConfirmationOrMissingEmailLogsNobodyIn () {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.btnGDriveLogin).performClick();
        shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), Activity.RESULT_OK,
                SignIn.googleChooserResult(EMAIL));
        answerDialog(Dialog.BUTTON_NEGATIVE);
        // After declining, the HUD hides, the manager remains but has no user, and no screen
        // starts.
        assertEquals(View.GONE, login.findViewById(R.id.hudLayout).getVisibility());
        assertNull(app.getServiceManager().getUserId());
        assertEquals(-1, app.getPrefs().getLoginService());
        assertNull(shadowOf(login).getNextStartedActivity());

        // Without an e-mail nothing is asked: the listener hears onError.
        ShadowDialog.reset();
        // Both null and empty count as missing, and each reaches onError with the same message;
        // heard is an array so the anonymous listener can write back to the loop.
        for (String missing : new String[]{null, ""}) {
            final String[] heard = new String[1];
            AuthManager.checkAdditionalAuth(login, missing, new IAdditionalAuthListener() {
                @Override
                public void onAdditionalAuthResponse (boolean authorized) {
                    heard[0] = "answered " + authorized;
                }

                @Override
                public void onError (String message) {
                    heard[0] = message;
                }
            });
            assertEquals(app.getString(R.string.error_additional_auth_email), heard[0]);
        }
        assertNull(ShadowDialog.getLatestDialog());
    }
}
