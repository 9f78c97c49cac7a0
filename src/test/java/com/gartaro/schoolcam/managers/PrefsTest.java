/*
 * Robolectric tests of the preferences kept by SharedPrefsManager. Recent and favourite folders
 * are written under one login and read back after switching between Drive, Dropbox and a second
 * Drive account, so each pair of service and account must see only its own lists. The rating
 * dialog is probed by opening the uploads screen after set numbers of uploads and session flags;
 * the latest shown dialog tells whether a new one appeared.
 */
package com.gartaro.schoolcam.managers;

import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.gartaro.datasourceframework.assets.CommonFolder;
import com.gartaro.datasourceframework.servicemanager.GDriveServiceManager;
import com.gartaro.schoolcam.AppTestCase;
import com.gartaro.schoolcam.activities.FoldersActivity;
import com.gartaro.schoolcam.activities.UploadsActivity;
import com.gartaro.schoolcam.model.UserFolder;
import com.gartaro.stubs.SignIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Recents and favourites per account and service; the rating dialog's conditions (this package lets the test
 * count uploads through newItemUploaded, as QueueManager does).
 */
public class PrefsTest extends AppTestCase {

    private static final String OTHER = "head@school.edu";

    /**
     * Builds a folder whose name is derived from its id; the checks compare only ids.
     */
    private static CommonFolder folder (String id) {
        CommonFolder folder = new CommonFolder();
        folder.albumId = id;
        folder.albumName = "name " + id;
        return folder;
    }

    private static List<String> ids (List<UserFolder> folders) {
        List<String> ids = new ArrayList<>();
        for (UserFolder f : folders) {
            ids.add(f.folderId);
        }
        return ids;
    }

    /**
     * Index 0 must select the Drive manager, since the cast relies on it. The account is set with
     * an unstarted FoldersActivity as the activity argument, and because the switch completes
     * later, the method polls until getUserId reports the new e-mail.
     */
    private void switchGoogleAccount (String email) {
        app.setServiceManager(0);
        ((GDriveServiceManager) app.getServiceManager()).setAccountName(email,
                Robolectric.buildActivity(FoldersActivity.class).get());
        waitFor(() -> email.equals(app.getServiceManager().getUserId()));
    }

    @Test
    public void foldersAreKeptPerAccountAndService () {
        SharedPrefsManager prefs = app.getPrefs();
        loginGoogleDrive();
        // a1 is added twice and an empty id once, yet the list read back at the end holds only a1,
        // so duplicates and empty ids are not kept.
        prefs.addRecentFolder(folder("a1"));
        prefs.addRecentFolder(folder("a1"));
        prefs.addRecentFolder(folder(""));
        prefs.addFavoriteFolder(folder("fa"));

        loginDropboxAccount();
        assertTrue(prefs.getRecentFolders().isEmpty());
        assertFalse(prefs.isFavoriteFolder(folder("fa")));
        prefs.addRecentFolder(folder("d1"));
        prefs.addFavoriteFolder(folder("fd"));
        // Adding and then removing fa under Dropbox must leave the Drive favourite fa in place, as
        // checked after switching back.
        prefs.addFavoriteFolder(folder("fa"));
        prefs.removeFavoriteFolder(folder("fa"));

        SignIn.addGoogleAccount(app, OTHER, "other-token");
        switchGoogleAccount(OTHER);
        prefs.addRecentFolder(folder("o1"));
        prefs.addFavoriteFolder(folder("fo"));
        assertEquals(List.of("o1"), ids(prefs.getRecentFolders()));

        switchGoogleAccount(EMAIL);
        assertEquals(List.of("a1"), ids(prefs.getRecentFolders()));
        assertEquals(List.of("fa"), ids(prefs.getFavoriteFolders()));
        prefs.removeFavoriteFolder(folder("fa"));
        assertTrue(prefs.getFavoriteFolders().isEmpty());

        loginDropboxAccount();
        assertEquals(List.of("d1"), ids(prefs.getRecentFolders()));
        assertEquals(List.of("fd"), ids(prefs.getFavoriteFolders()));
    }

    /**
     * Builds a fresh uploads screen and returns the latest dialog shown so far in the test, which
     * stays the same object when the screen shows none.
     */
    private AlertDialog startUploadsScreen () {
        Robolectric.buildActivity(UploadsActivity.class).setup();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Traced: 19 uploads show nothing, and the 20th shows the dialog and clears the new-session
     * flag. Declining makes the count 1, and reopening in the same session shows nothing new.
     * After a new session is set, the dialog shows again, rating opens the store page and the
     * count reads 3, so a later new session shows nothing.
     */
    @Test
    public void ratingDialogNeedsTwentyUploadsANewSessionAndFewerThanThreeShows () {
        SharedPrefsManager prefs = app.getPrefs();
        loginGoogleDrive();
        assertTrue(prefs.isNewSession());
        for (int i = 0; i < 19; i++) {
            prefs.newItemUploaded();
        }
        assertEquals(null, startUploadsScreen());

        prefs.newItemUploaded();
        AlertDialog dialog = startUploadsScreen();
        assertTrue(dialog.isShowing());
        assertFalse(prefs.isNewSession());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, prefs.ratingDialogTimesShowed());
        assertEquals(dialog, startUploadsScreen());

        prefs.setNewSession(true);
        UploadsActivity screen = Robolectric.buildActivity(UploadsActivity.class).setup().get();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent market = shadowOf(screen).getNextStartedActivity();
        assertEquals("market://details?id=com.gartaro.schoolcam", market.getDataString());
        assertEquals(3, prefs.ratingDialogTimesShowed());

        prefs.setNewSession(true);
        assertEquals(dialog, startUploadsScreen());
    }
}
