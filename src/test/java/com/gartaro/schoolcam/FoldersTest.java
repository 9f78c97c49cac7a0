/*
 * Walks the pro upload-folder choice through Robolectric from start to finish. CameraActivity's
 * folder button starts FoldersActivity for a result, and its choose row starts
 * GDrivePickerActivity. Because Robolectric only records started intents, each screen is built
 * from the recorded intent and each result is handed back with receiveResult. Rows are read by
 * laying the RecyclerView out and taking each child's text, and clicks go to the child at a row's
 * index. Folders are added and removed under cloudRoot between steps, so a cached listing can be
 * told apart from a fresh one.
 */
package com.gartaro.schoolcam;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gartaro.datasourceframework.assets.CommonFolder;
import com.gartaro.schoolcam.activities.CameraActivity;
import com.gartaro.schoolcam.activities.FoldersActivity;
import com.gartaro.schoolcam.activities.GDrivePickerActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing the upload folder (pro) from the camera, the folders screen and the picker on the local server. */
public class FoldersTest extends AppTestCase {

    /** The text of each row: a folder's or the choose item's name, a header's title. */
    private static List<String> rows (RecyclerView list) {
        // Measuring and laying out the list makes the RecyclerView bind its children; without this
        // it has none and rows comes back empty. The 4000-pixel height gives room for every row of
        // these short lists.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.itemText);
            // Folder and choose rows carry itemText, while headers have only tvTitle, so the
            // header title is read in its place.
            rows.add((text != null ? text : (TextView) list.getChildAt(i).findViewById(R.id.tvTitle)).getText().toString());
        }
        return rows;
    }

    private static void click (RecyclerView list, String row) {
        // A row that is not shown gives indexOf -1, getChildAt returns null, and the click fails
        // with a NullPointerException.
        list.getChildAt(rows(list).indexOf(row)).performClick();
    }

    private static MenuItem favourite (Activity picker) {
        // Lets pending main-thread work run first, so the menu state read below is current.
        waitFor(() -> true);
        return ((Toolbar) picker.findViewById(androidx.appcompat.R.id.action_bar)).getMenu().findItem(R.id.action_favorite);
    }

    private static EditText editText (View view) {
        // Depth-first search returning the first EditText in the view tree, or null when there is
        // none.
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Adds a folder through the menu's dialog; returns the dialog's name field. */
    private static EditText createFolder (Activity picker, String name) {
        shadowOf(picker).clickMenuItem(R.id.action_add);
        waitFor(() -> true);
        // The add dialog is taken as the latest shown dialog, and its field is found by searching
        // the decor view.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText edit = editText(dialog.getWindow().getDecorView());
        edit.setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Returning the field lets a caller read the error set when a name is refused.
        return edit;
    }

    @Test
    public void choosesTheUploadFolderOnTheServer () {
        // Choosing an upload folder needs the pro state, and these tests set it before each flow.
        makePro();
        loginGoogleDrive();
        File home = new File(cloudRoot, "drive/" + EMAIL);
        new File(home, "Zoo").mkdirs();
        new File(home, "Art/Sketches").mkdirs();
        // Camera and audio permissions are granted before setup so CameraActivity starts without
        // asking for them.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        camera.findViewById(R.id.btnFolder).performClick();
        Intent toFolders = shadowOf(camera).getNextStartedActivityForResult().intent;
        FoldersActivity folders = Robolectric.buildActivity(FoldersActivity.class, toFolders).setup().get();
        click(folders.findViewById(R.id.rvFolders), folders.getString(R.string.title_choose));
        Intent toPicker = shadowOf(folders).getNextStartedActivityForResult().intent;
        GDrivePickerActivity picker = Robolectric.buildActivity(GDrivePickerActivity.class, toPicker).setup().get();
        RecyclerView list = picker.findViewById(R.id.recyclerView);

        // Browse: into a folder, up again from the cache, then pulled to refresh.
        waitFor(() -> rows(list).equals(List.of("Art", "Zoo")));
        // At the top level the favourite action is hidden, since there is no folder to mark.
        assertFalse(favourite(picker).isVisible());
        click(list, "Art");
        waitFor(() -> rows(list).equals(List.of("Sketches")));
        // Zoo is removed on disk after the first listing. Going up must still show it, which
        // proves the parent's list came from cache; only the refresh then drops it.
        new File(home, "Zoo").delete();
        shadowOf(picker).clickMenuItem(android.R.id.home);
        waitFor(() -> true);
        assertEquals(List.of("Art", "Zoo"), rows(list));
        picker.onRefresh();
        waitFor(() -> rows(list).equals(List.of("Art")));

        // Create: an empty name is refused, a named folder is made on the server and opened.
        assertEquals(picker.getString(R.string.error_enter_name), createFolder(picker, "").getError());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();
        createFolder(picker, "Album");
        // The new folder opens at once, and because it is empty the no-folders text shows.
        waitFor(() -> picker.findViewById(R.id.txtNoFolders).getVisibility() == View.VISIBLE);
        assertTrue(new File(home, "Album").isDirectory());
        assertEquals("Album", picker.getSupportActionBar().getTitle());

        // Favourite toggle, then select: the folder goes to the recents and back to the camera.
        assertTrue(favourite(picker).isVisible());
        // Three toggles, on, off, on: the favourites hold one entry after the first and third
        // clicks and none after the second.
        for (boolean on : new boolean[]{true, false, true}) {
            shadowOf(picker).clickMenuItem(R.id.action_favorite);
            assertEquals(on, app.getPrefs().getFavoriteFolders().size() == 1);
        }
        // Up shows the new folder in its parent's cached list, sorted.
        shadowOf(picker).clickMenuItem(android.R.id.home);
        waitFor(() -> true);
        // Album sorts before Art, and Zoo stays gone after the refresh.
        assertEquals(List.of("Album", "Art"), rows(list));
        click(list, "Album");
        waitFor(() -> true);
        // Selecting returns RESULT_OK with FOLDER_ID and puts the folder first in the recents.
        picker.findViewById(R.id.btnSelect).performClick();
        ShadowActivity pickerShadow = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, pickerShadow.getResultCode());
        String albumId = pickerShadow.getResultIntent().getStringExtra("FOLDER_ID");
        assertEquals(albumId, app.getPrefs().getRecentFolders().get(0).folderId);
        assertEquals(albumId, app.getPrefs().getFavoriteFolders().get(0).folderId);

        // FoldersActivity finishes on the picker's result and passes it on. The camera then stores
        // the id and name in prefs and shows the name on its button.
        shadowOf(folders).receiveResult(toPicker, Activity.RESULT_OK, pickerShadow.getResultIntent());
        assertTrue(folders.isFinishing());
        shadowOf(camera).receiveResult(toFolders, Activity.RESULT_OK, shadowOf(folders).getResultIntent());
        assertEquals("Album", ((Button) camera.findViewById(R.id.btnFolder)).getText().toString());
        assertEquals(albumId, app.getPrefs().driveFolderId());
        assertEquals("Album", app.getPrefs().driveFolderName());
    }

    @Test
    public void foldersScreenShowsTheFiveLatestRecentsAndTheFavourites () {
        makePro();
        loginGoogleDrive();
        // Seven recents are added, F1 to F7, and F2 is also a favourite. The screen lists only the
        // five newest, newest first (F7 to F3), so F2 appears only under favourites and F1 not at
        // all.
        for (int i = 1; i <= 7; i++) {
            CommonFolder folder = new CommonFolder();
            folder.albumId = "id" + i;
            folder.albumName = "F" + i;
            app.getPrefs().addRecentFolder(folder);
            if (i == 2) {
                app.getPrefs().addFavoriteFolder(folder);
            }
        }
        FoldersActivity folders = Robolectric.buildActivity(FoldersActivity.class).setup().get();
        RecyclerView list = folders.findViewById(R.id.rvFolders);
        assertEquals(List.of(folders.getString(R.string.title_choose_folder), folders.getString(R.string.title_choose),
                folders.getString(R.string.title_recents), "F7", "F6", "F5", "F4", "F3",
                folders.getString(R.string.title_favorites), "F2"), rows(list));

        // Clicking a recent finishes the screen at once with that folder's id and name, without
        // opening the picker.
        click(list, "F6");
        assertTrue(folders.isFinishing());
        assertEquals("id6", shadowOf(folders).getResultIntent().getStringExtra("FOLDER_ID"));
        assertEquals("F6", shadowOf(folders).getResultIntent().getStringExtra("FOLDER_NAME"));
    }

    /** A Dropbox folder whose listing failed still takes a new folder, and opens it. */
    @Test
    public void aFolderWhoseListingFailedTakesANewFolder () {
        makePro();
        loginDropboxAccount();
        File art = new File(cloudRoot, "dropbox/" + EMAIL + "/Art");
        art.mkdirs();
        GDrivePickerActivity picker = Robolectric.buildActivity(GDrivePickerActivity.class).setup().get();
        RecyclerView list = picker.findViewById(R.id.recyclerView);
        waitFor(() -> rows(list).equals(List.of("Art")));
        // Art is removed after it was listed, so opening it fails; the wait lasts until the
        // refresh spinner stops after that failure.
        art.delete();
        click(list, "Art");
        SwipeRefreshLayout refresh = picker.findViewById(R.id.swipe_refresh_layout);
        waitFor(() -> !refresh.isRefreshing());

        // Art is recreated so the server can make the new folder inside it, even though the
        // picker's listing of Art had failed.
        art.mkdirs();
        createFolder(picker, "Album");
        waitFor(() -> "Album".equals(String.valueOf(picker.getSupportActionBar().getTitle())));
        assertTrue(new File(art, "Album").isDirectory());
    }
}
