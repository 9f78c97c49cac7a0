/*
 * Lets the user pick a destination folder and returns it to the caller as the activity result.
 * Each onResume rebuilds one flat list in place: a header and a choose entry, then a recents
 * section of at most five folders and a favourites section with all of them. Both sections are in
 * reverse stored order and each has its own header. Tapping a stored folder returns its id, name
 * and path at once. The choose entry opens the picker, whose successful result is passed back
 * unchanged.
 */
package com.gartaro.schoolcam.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.gartaro.schoolcam.R;
import com.gartaro.schoolcam.adapters.FoldersAdapter;
import com.gartaro.schoolcam.app.SchoolCamApp;
import com.gartaro.schoolcam.managers.SharedPrefsManager;
import com.gartaro.schoolcam.model.FolderItem;
import com.gartaro.schoolcam.model.UserFolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FoldersActivity extends AppCompatActivity implements FoldersAdapter.FolderSelectedListener {

    private FoldersAdapter adapter;
    /**
     * The adapter holds this same instance, so it is cleared and refilled rather than replaced.
     */
    private ArrayList<FolderItem> itemList;
    private SharedPrefsManager prefs;

    public FoldersActivity() {
        // Read in the constructor, so the application instance must already exist when the
        // activity is created.
        this.prefs = SchoolCamApp.getInstance().getPrefs();
        this.itemList = new ArrayList<>();
    }

    @Override
    protected void onCreate(final Bundle state) {
        super.onCreate(state);
        this.setContentView(R.layout.activity_folders);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
            supportActionBar.setHomeButtonEnabled(true);

        }

        this.adapter = new FoldersAdapter(this.itemList, this);
        RecyclerView rvFolders = this.findViewById(R.id.rvFolders);
        rvFolders.setLayoutManager(new LinearLayoutManager(this));
        rvFolders.setAdapter(this.adapter);
        rvFolders.setHasFixedSize(true);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clearing first keeps repeated resumes from adding the same entries twice.
        this.itemList.clear();
        this.itemList.add(new FolderItem(this.getString(R.string.title_choose_folder), FolderItem.ItemType.HEADER));
        this.itemList.add(new FolderItem(this.getString(R.string.title_choose), FolderItem.ItemType.CHOOSE_FOLDER));
        FolderItem recents = new FolderItem(this.getString(R.string.title_recents), FolderItem.ItemType.HEADER);
        FolderItem favs = new FolderItem(this.getString(R.string.title_favorites), FolderItem.ItemType.HEADER);
        List<UserFolder> allRecents = this.prefs.getRecentFolders();
        // Reversing puts the last stored folders first.
        Collections.reverse(allRecents);
        // An empty section still shows its header, with a subtitle in place of folder rows.
        if (allRecents.isEmpty()) {
            recents.subtitle = this.getString(R.string.subtitle_recents);
            this.itemList.add(recents);
        } else {
            this.itemList.add(recents);

            // Show at most the five most recent folders.
            for (UserFolder userFolder : allRecents.subList(0, Math.min(allRecents.size(), 5))) {
                FolderItem f = new FolderItem(userFolder.folderName, FolderItem.ItemType.NORMAL_FOLDER);
                f.folder = userFolder;
                this.itemList.add(f);
            }
        }

        List<UserFolder> allFavs = this.prefs.getFavoriteFolders();
        Collections.reverse(allFavs);
        if (allFavs.isEmpty()) {
            favs.subtitle = this.getString(R.string.subtitle_favorites);
            this.itemList.add(favs);
        } else {
            this.itemList.add(favs);

            // Favourites have no cap; every stored one is listed.
            for (UserFolder userFolder : allFavs) {
                FolderItem f = new FolderItem(userFolder.folderName, FolderItem.ItemType.NORMAL_FOLDER);
                f.folder = userFolder;
                this.itemList.add(f);
            }
        }

        // The whole list was rebuilt, so the adapter is told everything changed.
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                this.finish();
                return true;
            }

            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    @Override
    public void onFolderItemClick(final FolderItem item) {
        // Entries built without a folder, such as the choose entry, start the picker with request
        // code 1.
        if (item.folder == null) {
            startActivityForResult(new Intent(this, GDrivePickerActivity.class), 1);
        } else {
            Intent res = new Intent();
            // The caller reads these three extra keys to get the chosen folder.
            res.putExtra("FOLDER_ID", item.folder.folderId);
            res.putExtra("FOLDER_NAME", item.folder.folderName);
            res.putExtra("FOLDER_PATH", item.folder.path);
            this.setResult(RESULT_OK, res);
            this.finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful picker result for request code 1 closes this screen. If the picker is
        // cancelled, the folder list stays open.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // The picker's data intent is forwarded as is, so it carries whatever extras the
            // picker set.
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
