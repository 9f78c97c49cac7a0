/*
 * Lets the user browse a cloud folder tree, starting at a root folder whose id is empty, and
 * returns the chosen folder's id and name to the caller. Navigation replaces mCurrentFolder and
 * calls getFolderItems, which either serves the cached child list or fetches it through the app's
 * datasource on an AsyncTask worker thread. Results are kept in two maps keyed by folder id: one
 * holds child lists and one holds folder objects. updateRecyclerView then redraws the list, title
 * and menu on the UI thread. The menu offers up navigation, a favorite toggle, and a dialog that
 * creates a subfolder in the current folder and then moves into it.
 */
package com.gartaro.schoolcam.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.gartaro.datasourceframework.assets.CommonFolder;
import com.gartaro.datasourceframework.datasource.CommonDatasource;
import com.gartaro.datasourceframework.datasource.ICreateAlbum;
import com.gartaro.datasourceframework.datasource.IGetFoldersInFolder;
import com.gartaro.schoolcam.R;
import com.gartaro.schoolcam.app.SchoolCamApp;
import com.gartaro.schoolcam.managers.ServiceManager;
import com.gartaro.schoolcam.managers.SharedPrefsManager;
import com.gartaro.schoolcam.model.UserFolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own pull-to-refresh listener, so a swipe reaches onRefresh, which bypasses the
 * cache.
 */
public class GDrivePickerActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * The folder being displayed; the title, favorite state, fetch results and the returned result
     * all refer to it. Navigation, Up and folder creation replace it.
     */
    private CommonFolder mCurrentFolder;
    /**
     * Maps a folder id to its child list. Having a key counts as a cache hit in getFolderItems,
     * even when the list is empty.
     */
    private Map<String, List<CommonFolder>> mFoldersItemsMap;
    /**
     * Maps a folder id to its folder object, so onUpClick can turn a parent id back into a full
     * folder with its own parents.
     */
    private Map<String, CommonFolder> mFoldersObjectMap;
    private SwipeRefreshLayout mSwipeRefresh;
    private GDrivePickerAdapter mAdapter;
    /**
     * Overlay shown while a new folder is being created on the server.
     */
    private RelativeLayout mHUD;
    private TextView mTxtNoFolders;
    /**
     * Kept from onPrepareOptionsMenu so onFavoriteClick can change the icon directly; it stays
     * null until the menu has been prepared.
     */
    private MenuItem favoriteItem;
    private SharedPrefsManager prefs = SchoolCamApp.getInstance().getPrefs();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gdrive_picker);
        // Set up the root folder based on the current service
        CommonFolder root = new CommonFolder();
        // The empty id marks the root: it is the key the root is stored under in
        // mFoldersObjectMap, and onPrepareOptionsMenu uses it to hide the favorite item.
        root.albumId = "";
        // A login service of GOOGLE gets the Drive title, and any other value gets the Dropbox title.
        root.albumName = SchoolCamApp.getInstance().getPrefs().getLoginService() == ServiceManager.GOOGLE ? "My Drive" : "My Dropbox";
        // Must be set before setupActionbar, which reads its albumName for the title.
        mCurrentFolder = root;

        // Content view items maps
        mFoldersItemsMap = new HashMap<>();
        mFoldersObjectMap = new HashMap<>();
        mFoldersObjectMap.put(mCurrentFolder.albumId, root);

        // Set up the action bar.
        final ActionBar actionBar = getSupportActionBar();
        setupActionbar(actionBar);

        // Set up the recycler view
        final RecyclerView recyclerView = findViewById(R.id.recyclerView);
        setupRecyclerView(recyclerView);

        // Set up pull down to refresh
        mSwipeRefresh = findViewById(R.id.swipe_refresh_layout);
        setupSwipeRefreshLayout(mSwipeRefresh);
        mTxtNoFolders = findViewById(R.id.txtNoFolders);

        // Pull data from server to update the folder content
        mSwipeRefresh.post(new Runnable() {
            @Override
            public void run() {
                getFolderItems(mCurrentFolder, true);
            }
        });

        mHUD = findViewById(R.id.hudLayout);
        ProgressBar progressBar = findViewById(R.id.hud);
        // Tints the indeterminate spinner white.
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
    }

    private void setupActionbar(ActionBar actionBar) {
        // Without an action bar the title is not shown here or in updateRecyclerView, and Up is
        // never offered.
        if (actionBar == null) {
            return;
        }
        actionBar.setTitle(mCurrentFolder.albumName);
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts empty; updateRecyclerView later hands it the cached list of the
        // current folder, and row taps go to onRecyclerViewItemClick.
        mAdapter = new GDrivePickerAdapter(new ArrayList<CommonFolder>(), new IRecyclerViewListener() {
            @Override
            public void onItemClick(CommonFolder folder) {
                onRecyclerViewItemClick(folder);
            }
        });
        recyclerView.setAdapter(mAdapter);
    }

    private void setupSwipeRefreshLayout(SwipeRefreshLayout swipeRefreshLayout) {
        // Set the listener to be notified when a refresh is triggered via the swipe gesture.
        swipeRefreshLayout.setOnRefreshListener(this);
        // Configure the refreshing colors
        swipeRefreshLayout.setColorSchemeResources(R.color.theme_primary);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_gdrive_picker, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs again each time updateRecyclerView invalidates the menu, so the favorite item
        // follows every folder change.
        favoriteItem = menu.findItem(R.id.action_favorite);
        if (favoriteItem != null) {
            // Only the root has no parents and an empty id, so favoriting is hidden there.
            if (mCurrentFolder.parents == null && (mCurrentFolder.albumId == null || mCurrentFolder.albumId.isEmpty())) {
                // Make favorite menu item invisible at top level
                favoriteItem.setVisible(false);
            } else {
                favoriteItem.setVisible(true);
                boolean favorite = SchoolCamApp.getInstance().getPrefs().isFavoriteFolder(mCurrentFolder);
                favoriteItem.setIcon(favorite ? R.drawable.ic_favorite_on : R.drawable.ic_favorite_off);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_add) {
            onAddClick();
            return true;
        }

        if (id == android.R.id.home) {
            onUpClick();
            return true;
        }

        if (id == R.id.action_favorite) {
            onFavoriteClick();
            return true;
        }

        // Ids not handled above fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Makes call to the server to retrieve the contents of the given folder.
     * Calls updateRecyclerView when content is retrieved and the folder is still displayed.
     *
     * @param folder   The {@link CommonFolder} whose content we want to retrieve.
     * @param useCache Boolean flag indicating to return the local copy of content if it exists,
     *                 without making server call.
     */
    private void getFolderItems(CommonFolder folder, boolean useCache) {
        // Example: returning to a folder whose id already has a key redraws it with no server
        // call, while onRefresh passes false to always fetch. A null folder also takes this branch
        // and redraws whatever is cached for the current folder.
        if (useCache && (folder == null || mFoldersItemsMap.containsKey(folder.albumId))) {
            // Use the content from the local cache
            mSwipeRefresh.setRefreshing(false);
            updateRecyclerView();
        } else {
            final CommonDatasource ds = SchoolCamApp.getInstance().getServiceManager().getDatasource();
            // The spinner stays on until one of the two callbacks turns it off on the UI thread.
            mSwipeRefresh.setRefreshing(true);
            new BackgroundTask(new Runnable() {
                @Override
                public void run() {
                    // The callbacks may arrive off the UI thread, so every view change inside them
                    // goes through runOnUiThread.
                    ds.getFoldersInFolders(folder, new IGetFoldersInFolder() {
                        @Override
                        public void onResult(List<CommonFolder> folders) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mSwipeRefresh.setRefreshing(false);
                                }
                            });
                            // The maps are written here on the callback's thread and are read
                            // later inside updateRecyclerView's UI runnable.
                            updateFoldersMap(folder, folders);
                            // Only update the folder contents if the displayed folder didn't change in the meantime
                            if (mCurrentFolder.albumId.equals(folder.albumId)) {
                                updateRecyclerView();
                            }
                        }

                        @Override
                        public void onError(String errorMessage) {
                            // On error the cache is left untouched and the list keeps what it was
                            // already showing.
                            Log.e(SchoolCamApp.TAG, errorMessage);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mSwipeRefresh.setRefreshing(false);
                                }
                            });
                        }
                    });
                }
            }).execute();
        }
    }

    /**
     * Replaces any earlier list for the id and stores the folder object as well, so later Up
     * navigation can find it by id.
     */
    private void updateFoldersMap(CommonFolder folder, List<CommonFolder> items) {
        // Manage special reference to the root gdrive folder, which is the only one that does not
        // have a meaningful Id in GDrive, but instead is identified as "root"
        if (folder.albumId.equals("root") && items.size() > 0 && items.get(0).parents != null && items.get(0).parents.size() > 0) {
            CommonFolder gdriveFolder = items.get(0).parents.get(0);
            // The id is changed in place, so mCurrentFolder, when it is this same object, now
            // carries the real id. The children's parent ids then match the key the root is stored
            // under, which lets onUpClick resolve them.
            folder.albumId = gdriveFolder.albumId;
        }
        // Update items and folder maps
        mFoldersItemsMap.put(folder.albumId, items);
        mFoldersObjectMap.put(folder.albumId, folder);
    }

    private void updateRecyclerView() {
        // Run on the UI thread, since this method may be called from asynchronous code
        // such as the libraries code to retrieve folder contents
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setTitle(mCurrentFolder.albumName);
                }
                // A missing list (fetch not returned yet or failed) leaves the adapter and the
                // empty label as they were, while the title and menu still update.
                List<CommonFolder> items = mFoldersItemsMap.get(mCurrentFolder.albumId);
                if (items != null) {
                    // Get all folders alphabetically ordered
                    Collections.sort(items, new Comparator<CommonFolder>() {
                        @Override
                        public int compare(CommonFolder o1, CommonFolder o2) {
                            return o1.albumName.compareTo(o2.albumName);
                        }
                    });
                    // The adapter gets the same list object the cache holds, so appends made in
                    // createGDriveFolder show up on the next redraw.
                    mAdapter.setItems(items);
                    if (items.size() == 0) {
                        mTxtNoFolders.setVisibility(View.VISIBLE);
                    } else {
                        mTxtNoFolders.setVisibility(View.GONE);
                    }
                }
                // Makes onPrepareOptionsMenu run again to update the favorite item for the new
                // folder.
                invalidateOptionsMenu();
            }
        });
    }

    /*
     * Move up to the parent folder.
     * Finish the activity if we are at root level.
     */
    private void onUpClick() {
        // The root has null parents, so Up at the root closes the screen without setting a result.
        if (mCurrentFolder.parents == null) {
            finish();
            return;
        }
        // Only the first parent is followed. Its id resolves to a full folder only if that folder
        // was stored earlier by updateFoldersMap or seeded in onCreate.
        String id = mCurrentFolder.parents.get(0).albumId;
        mCurrentFolder = mFoldersObjectMap.get(id);
        // The parent was usually shown before, so this normally redraws from the cache without a
        // server call.
        getFolderItems(mCurrentFolder, true);
    }

    private void onFavoriteClick() {
        SharedPrefsManager prefs = SchoolCamApp.getInstance().getPrefs();
        // Toggles the stored favorite state and updates the icon directly, without rebuilding the
        // menu.
        if (prefs.isFavoriteFolder(mCurrentFolder)) {
            // Unmark current folder as favorite
            SchoolCamApp.getInstance().getPrefs().removeFavoriteFolder(mCurrentFolder);
            // Set Favorite menu item icon to unchecked state
            if (favoriteItem != null) {
                favoriteItem.setIcon(R.drawable.ic_favorite_off);
            }
        } else {
            // Mark current folder as favorite
            SchoolCamApp.getInstance().getPrefs().addFavoriteFolder(mCurrentFolder);
            // Set Favorite menu item icon to checked state
            if (favoriteItem != null) {
                favoriteItem.setIcon(R.drawable.ic_favorite_on);
            }
        }
    }

    /**
     * Called when the Add menu toolbar item is clicked.
     * Opens a dialog to request the name of the folder to create.
     * Creates the folder if confirmed.
     */
    private void onAddClick() {
        AlertDialog alertDialog = createAlertDialog();
        alertDialog.show();
    }

    private AlertDialog createAlertDialog() {
        // setCancelable(false) stops Back and outside taps from closing the dialog; only the two
        // buttons close it.
        final AlertDialog alertDialog = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle).create();
        alertDialog.setTitle(R.string.new_folder);
        alertDialog.setCancelable(false);
        // Generate view
        final int vId = View.generateViewId();
        View vw = createAlertDialogView(vId);
        final EditText editText = vw.findViewById(vId);
        // Set input dialog view
        alertDialog.setView(vw);
        // Configure buttons
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), (DialogInterface.OnClickListener) null);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.create), (DialogInterface.OnClickListener) null);
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // getButton returns the buttons only once the dialog is shown, which is why this
                // is done in onShow.
                Button cancelButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                cancelButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        alertDialog.dismiss();
                    }
                });

                Button okButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String name = editText.getText().toString();
                        // Only length is checked, so an empty name shows an error and keeps the
                        // dialog open, while a name of spaces is accepted.
                        if (name.length() > 0) {
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                            alertDialog.dismiss();
                            // The folder is created only after the keyboard is hidden and the
                            // dialog is dismissed.
                            createGDriveFolder(name);
                        } else {
                            editText.setError(getString(R.string.error_enter_name));
                        }
                    }
                });
            }
        });
        return alertDialog;
    }

    private View createAlertDialogView(int editTextId) {
        RelativeLayout layout = new RelativeLayout(this);
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(rlParams);
        // Padding is given in raw pixels, not dp.
        layout.setPadding(32, 32, 32, 32);

        RelativeLayout.LayoutParams inputParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        AppCompatEditText inputET = new AppCompatEditText(this);
        inputET.setId(editTextId);
        inputET.setLayoutParams(inputParams);
        inputET.setTextColor(getResources().getColor(android.R.color.black));
        inputET.setHintTextColor(getResources().getColor(android.R.color.darker_gray));
        // Focus is requested and the keyboard is forced open while the view is built. Both buttons
        // hide it again using the edit text's window token.
        inputET.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        layout.addView(inputET);

        return layout;
    }

    private void createGDriveFolder(final String folderName) {
        CommonFolder cf = new CommonFolder();
        cf.albumName = folderName;
        // The parent carries only the current folder's id, so the new folder is created inside the
        // folder on screen.
        CommonFolder parent = new CommonFolder();
        parent.albumId = mCurrentFolder.albumId;
        cf.parents = Collections.singletonList(parent);

        // The overlay stays visible until one of the callbacks dismisses it on the UI thread.
        showHUD();
        new BackgroundTask(new Runnable() {
            @Override
            public void run() {
                SchoolCamApp.getInstance().getServiceManager().getDatasource().createAlbum(cf, new ICreateAlbum() {
                    @Override
                    public void onCreated(CommonFolder cf) {
                        // The new folder is appended to the shared cached list, so it appears
                        // once the list is redrawn. A folder whose list was never fetched has no
                        // cached list, and its next fetch brings the new folder.
                        List<CommonFolder> items= mFoldersItemsMap.get(mCurrentFolder.albumId);
                        if (items != null) {
                            items.add(cf);
                            mFoldersItemsMap.put(mCurrentFolder.albumId, items);
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissHUD();
                                // Called from the UI thread, runOnUiThread runs at once, while
                                // mCurrentFolder is still the parent. The parent's list is redrawn
                                // with the new folder appended before the screen moves on.
                                updateRecyclerView();
                                // The new folder becomes current, so Select now returns it.
                                mCurrentFolder = cf;
                                UserFolder rf = new UserFolder(cf.albumName);
                                rf.folderId = cf.albumId;
                                rf.serviceId = SchoolCamApp.getInstance().getServiceManager().getServiceId();
                                rf.serviceName = SchoolCamApp.getInstance().getServiceManager().getServiceName();
                                rf.userId = SchoolCamApp.getInstance().getServiceManager().getUserId();
                                // Now fetch folder content
                                getFolderItems(mCurrentFolder, true);
                            }
                        });
                    }

                    @Override
                    public void onError(String errorMessage) {
                        // On failure the current folder is unchanged and only a short toast tells
                        // the user.
                        Log.e(SchoolCamApp.TAG, errorMessage);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissHUD();
                                Toast.makeText(GDrivePickerActivity.this, R.string.generic_error, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
        }).execute();
    }

    private void showHUD() {
        mHUD.setVisibility(View.VISIBLE);
    }

    private void dismissHUD() {
        mHUD.setVisibility(View.GONE);
    }

    private interface IRecyclerViewListener {
        void onItemClick(CommonFolder folder);
    }

    /**
     * Wraps a Runnable so it runs on the AsyncTask worker; the progress and result types carry
     * nothing, since both hooks are empty.
     */
    private class BackgroundTask extends AsyncTask<Void, Boolean, Boolean> {
        Runnable runnable;

        public BackgroundTask(Runnable runnable) {
            this.runnable = runnable;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            // run() rather than start() executes runnable on this AsyncTask's worker thread, and
            // the Thread object is never started.
            new Thread(runnable).run();
            // The result is ignored, because onPostExecute is empty.
            return true;

        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }

    /**
     * Shows each folder's name with a shared or plain folder icon, and reports row taps to the
     * listener given at construction.
     */
    public static class GDrivePickerAdapter extends RecyclerView.Adapter<GDrivePickerAdapter.ViewHolder> {

        private IRecyclerViewListener mListener;
        private List<CommonFolder> mItems;

        public GDrivePickerAdapter(List<CommonFolder> items, IRecyclerViewListener listener) {
            mListener = listener;
            mItems = items;
        }

        /**
         * Keeps the given list without copying it and redraws every row.
         */
        public void setItems(List<CommonFolder> items) {
            mItems = items;
            notifyDataSetChanged();
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.gdrive_picker_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            final CommonFolder item = mItems.get(position);
            holder.mText.setText(item.albumName);
            // isShared selects the shared-folder icon; any other folder gets the plain icon.
            if (item.isShared) {
                holder.mImage.setImageResource(R.drawable.ic_folder_shared_black_24dp);
            } else {
                holder.mImage.setImageResource(R.drawable.ic_folder_black_24dp);
            }
            // A new listener is set on each bind and replaces the one left on the recycled row.
            holder.mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonFolder item = mItems.get(position);
                    if (mListener != null) {
                        mListener.onItemClick(item);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            public final View mView;
            public final TextView mText;
            public final ImageView mImage;

            public ViewHolder(View view) {
                super(view);
                mView = view;
                mText = view.findViewById(R.id.itemText);
                mImage = view.findViewById(R.id.itemIcon);
            }
        }
    }

    /**
     * Moves into the tapped folder; cached contents are shown at once, otherwise they are fetched.
     */
    private void onRecyclerViewItemClick(CommonFolder folder) {
        mCurrentFolder = folder;
        getFolderItems(mCurrentFolder, true);
    }

    public void onCancel(View view) {
        // Closes without setting a result.
        finish();
    }

    public void onSelect(View view) {
        // Save the new folder to user's recent folders
        SchoolCamApp.getInstance().getPrefs().addRecentFolder(mCurrentFolder);
        // Put information in the Intent
        Intent intent = new Intent();
        // The caller reads the choice from the FOLDER_ID and FOLDER_NAME extras.
        intent.putExtra("FOLDER_ID", mCurrentFolder.albumId);
        intent.putExtra("FOLDER_NAME", mCurrentFolder.albumName);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public void onRefresh() {
        // A swipe always refetches the current folder, ignoring the cache.
        getFolderItems(mCurrentFolder, false);
    }
}
