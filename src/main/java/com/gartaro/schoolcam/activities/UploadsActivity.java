/*
 * Shows the upload queue, switching between an empty-state view and the queue list according to
 * whether the database returns any files, and lets the user add media, edit, delete or save queued
 * items. Picked media are not imported here: onActivityResult broadcasts the picked Uris within
 * the app and opens the HUD. When the enqueued-files broadcast arrives, the HUD is told to close,
 * the switcher is refreshed and a snackbar reports the count. The mEditingQueue flag drives the
 * options menu, the action bar and the queue fragment, and updateEditing keeps all three in step.
 */
package com.gartaro.schoolcam.activities;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;

import com.gartaro.schoolcam.R;
import com.gartaro.schoolcam.app.SchoolCamApp;
import com.gartaro.schoolcam.fragments.EmptyUploadQueueFragment;
import com.gartaro.schoolcam.fragments.UploadQueueFragment;
import com.gartaro.schoolcam.managers.DatabaseManager;
import com.gartaro.schoolcam.managers.SharedPrefsManager;
import com.gartaro.schoolcam.receivers.EnqueuedFilesReceiver;
import com.gartaro.schoolcam.receivers.MediaAssetReceiver;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.Locale;

public class UploadsActivity extends BaseAuthenticatedActivity implements
    UploadQueueFragment.OnEmptyQueueListener {

  /**
   * Intent extra key naming the launching activity; onCreate compares it with "CameraActivity",
   * and the button sets it to "UploadsActivity" when it opens the camera.
   */
  public static final String CALLING_ACTIVITY = "calling_activity";

  /**
   * Matched in onRequestPermissionsResult so that saveItems runs again once storage access is
   * granted.
   */
  private static final int PERMISSIONS_REQUEST_STORAGE = 100;
  private ViewSwitcher mSwitcher;
  /**
   * Held as a field so the delete, save and edit actions reach the same instance that
   * setupFragments attaches.
   */
  private UploadQueueFragment mUploadQueueFragment = new UploadQueueFragment();
  private FloatingActionButton mFab;
  /**
   * True while the user is selecting queue items; it selects the editing menu, the close icon and
   * title, and the fragment's edit mode.
   */
  private boolean mEditingQueue;
  private boolean mIsCallingActivityCamera = false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_uploads);


    // A direct launch has no extra and yields null, which the check below treats as not coming
    // from the camera.
    String callingActivity = getIntent().getStringExtra(CALLING_ACTIVITY);
    mIsCallingActivityCamera =
        callingActivity != null && callingActivity.equals("CameraActivity");

    // mEditingQueue is still false here, so the bar shows the queue title with no up button.
    setupActionBar();

    mSwitcher = findViewById(R.id.switcher);
    // Attaches both fragments to the switcher's two children; updateSwitcher later decides which
    // one is visible.
    setupFragments();

    mFab = findViewById(R.id.fab);
    mFab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // When started from CameraActivity, finishing returns to it instead of opening a new one.
        if (mIsCallingActivityCamera) {
          finish();
        } else {
          Intent intent = new Intent(UploadsActivity.this, CameraActivity.class);
          intent.putExtra(CALLING_ACTIVITY, "UploadsActivity");
          startActivity(intent);
        }
      }
    });

    // Both receivers are unregistered in onDestroy.
    IntentFilter mediaPickedFilter = new IntentFilter();
    mediaPickedFilter.addAction("com.gartaro.schoolcam.receiver.MEDIA_PICKED_BROADCAST");
    // Not exported, so only broadcasts from this app reach it, such as the one onActivityResult
    // sends.
    ContextCompat.registerReceiver(this, mediaAssetReceiver, mediaPickedFilter,
        ContextCompat.RECEIVER_NOT_EXPORTED);

    IntentFilter enqueuedFilter = new IntentFilter();
    enqueuedFilter.addAction("com.gartaro.schoolcam.receiver.NEW_FILES_ENQUEUED");
    ContextCompat.registerReceiver(this, mReceiver, enqueuedFilter,
        ContextCompat.RECEIVER_NOT_EXPORTED);

    showRatingDialog();
  }

  private void showRatingDialog() {
    final SharedPrefsManager prefs = SchoolCamApp.getInstance().getPrefs();
    // The dialog needs fewer than three recorded showings, a new session and at least 20 uploaded
    // items; for example, 2 showings, a new session and 25 uploads show it, while 19 uploads do
    // not.
    if (prefs.ratingDialogTimesShowed() < 3 && prefs.isNewSession()
        && prefs.itemsUploaded() >= 20) {
      // Cleared before showing, so later calls fail the check even if the dialog is dismissed
      // without a button, until the flag is set true again.
      prefs.setNewSession(false);
      AlertDialog alertDialog = new AlertDialog.Builder(this,
          R.style.AppCompatAlertDialogStyle).create();
      alertDialog.setTitle(getString(R.string.rate_title));
      alertDialog.setMessage(getString(R.string.rate_message));
      alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.rate_yes),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              rateApp();
              prefs.ratingDialogShowed(true);
            }
          });
      alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.rate_cancel),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              prefs.ratingDialogShowed(false);
            }
          });

      alertDialog.show();
    }
  }

  private void rateApp() {
    // The market scheme opens the store app; if no activity handles it, the catch falls back to
    // the web address.
    Uri uri = Uri.parse("market://details?id=" + getPackageName());
    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
    // NO_HISTORY keeps the store page out of the back stack once the user leaves it.
    goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
        Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
    try {
      startActivity(goToMarket);
    } catch (ActivityNotFoundException e) {
      startActivity(new Intent(Intent.ACTION_VIEW,
          Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs on every resume, so files added or removed while this screen was hidden are reflected.
    updateSwitcher();
    // Shown on each resume while the preference is set; both buttons clear it, so it persists
    // until the user taps one.
    showMediaReleaseIdNeeded();
  }

  @Override
  protected void onDestroy() {
    unregisterReceiver(mediaAssetReceiver);
    unregisterReceiver(mReceiver);
    super.onDestroy();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    if (mEditingQueue) {
      getMenuInflater().inflate(R.menu.menu_queue_editing, menu);
    } else {
      // Queries the database each time the menu is built; invalidateOptionsMenu calls elsewhere in
      // this class trigger that rebuild.
      if (new DatabaseManager(UploadsActivity.this).queryFiles().size() == 0) {
        getMenuInflater().inflate(R.menu.menu_uploads_empty, menu);
      } else {
        getMenuInflater().inflate(R.menu.menu_uploads, menu);
      }
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    int id = item.getItemId();

    if (id == R.id.mnAdd) {
      Intent intent = new Intent(Intent.ACTION_PICK);
      // One type for the picker to match, narrowed to pictures and videos by EXTRA_MIME_TYPES.
      intent.setType("*/*");
      intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
      intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
      // Request code 1 is matched in onActivityResult.
      startActivityForResult(intent, 1);
      return true;
    } else if (id == R.id.mnEdit) {
      // We entered in edit mode
      updateEditing(true);
      return true;
    } else if (id == R.id.mnSettings) {
      Intent intent = new Intent(this, SettingsActivity.class);
      startActivity(intent);
      return true;
    } else if (id == R.id.mnDelete) {
      deleteItems();
      // Deleting may leave the queue empty, so the switcher is checked again to show the empty
      // view.
      updateSwitcher();
      return true;
    } else if (id == R.id.mnSave) {
      saveItems();
      return true;
    } else if (id == android.R.id.home) {
      // We returned back
      updateEditing(false);
      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
      @NonNull int[] grantResults) {
    if (requestCode == PERMISSIONS_REQUEST_STORAGE) {
      // Only one permission is requested, so only the first result is checked; a denial leaves the
      // items unsaved without a message.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        saveItems();
      }
    }
  }

  private void setupActionBar() {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      int title = R.string.upload_queue;

      // In edit mode the up button becomes a close icon, and pressing it is handled as leaving
      // edit mode in onOptionsItemSelected.
      if (mEditingQueue) {
        title = R.string.select_files;
        actionBar.setHomeAsUpIndicator(R.drawable.ic_close_white_24dp);
      }

      actionBar.setTitle(title);
      actionBar.setHomeButtonEnabled(mEditingQueue);
      actionBar.setDisplayHomeAsUpEnabled(mEditingQueue);
    }
  }

  private void setupFragments() {
    FragmentManager fragmentManager = getSupportFragmentManager();
    fragmentManager.beginTransaction()
        .replace(R.id.fragmentEmpty, new EmptyUploadQueueFragment()).commit();
    fragmentManager.beginTransaction().replace(R.id.fragmentQueue, mUploadQueueFragment).commit();
  }

  private void updateSwitcher() {
    // The switcher has two children, and getNextView returns the hidden one. If the queue is empty
    // and the hidden child is the empty view, showNext swaps them; if the empty view is already
    // visible, nothing changes. For example, with 3 files and the empty view showing, the next
    // view is fragmentQueue, so it is shown. The menu is rebuilt only when the view actually
    // changes.
    int nextView = mSwitcher.getNextView().getId();
    if (new DatabaseManager(UploadsActivity.this).queryFiles().size() == 0) {
      if (nextView == R.id.fragmentEmpty) {
        mSwitcher.showNext();
        invalidateOptionsMenu();
      }
    } else {
      if (nextView == R.id.fragmentQueue) {
        mSwitcher.showNext();
        invalidateOptionsMenu();
      }
    }
  }

  private void showMediaReleaseIdNeeded() {
    final SharedPrefsManager prefs = SchoolCamApp.getInstance().getPrefs();
    boolean showMediaRelease = prefs.showMediaRelease();
    if (showMediaRelease) {
      final String msg = prefs.mediaReleaseMsg();
      final String url = prefs.mediaReleaseUrl();
      AlertDialog alertDialog =
          new AlertDialog.Builder(UploadsActivity.this, R.style.AppCompatAlertDialogStyle)
              .create();
      alertDialog.setTitle(getString(R.string.welcome));
      alertDialog.setMessage(msg);
      alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.more_info),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              // Opens the stored address in whatever app handles it, then clears the flag so the
              // dialog is not shown again.
              Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              startActivity(browserIntent);
              prefs.setShowMediaRelease(false);
            }
          });
      alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(android.R.string.ok),
          new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
              prefs.setShowMediaRelease(false);
            }
          });

      alertDialog.show();
    }
  }

  private void deleteItems() {
    mUploadQueueFragment.deleteSelectedItems();
    // Leaving edit mode after deleting restores the normal menu and title and turns off selection
    // in the fragment.
    updateEditing(false);
  }

  private void updateEditing(boolean isEditing) {
    mEditingQueue = isEditing;
    invalidateOptionsMenu();
    setupActionBar();
    mUploadQueueFragment.setEdit(isEditing);
  }

  private void saveItems() {
    // Without the permission this only requests it and returns; onRequestPermissionsResult calls
    // saveItems again on grant, reaching the else branch.
    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        != PackageManager.PERMISSION_GRANTED) {

      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          PERMISSIONS_REQUEST_STORAGE);
    } else {
      boolean saved = mUploadQueueFragment.saveSelectedItems();
      // The fragment's boolean result selects the success or error message.
      int text = saved ? R.string.title_items_saved : R.string.error_items_saved;
      Toast.makeText(this, text, Toast.LENGTH_LONG).show();
      updateEditing(false);
    }
  }

  private void showHUD(String text) {
    Intent intent = new Intent(this, HUDActivity.class);
    // A null text leaves the extra absent rather than storing null.
    if (text != null) {
      intent.putExtra("com.gartaro.schoolcam.activities.HUD_TEXT", text);
    }
    startActivity(intent);
  }

  // Click handler for the upgrade button
  @SuppressWarnings("UnusedParameters")
  public void onUpgradeClick(View view) {
    SchoolCamApp.getInstance().upgrade(UploadsActivity.this);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Matches the picker request code; a cancelled pick is ignored.
    if (requestCode == 1 && resultCode == RESULT_OK) {
      ClipData clipDataArray;
      Uri mediaAssetUri;
      Intent intent = new Intent("com.gartaro.schoolcam.receiver.MEDIA_PICKED_BROADCAST");
      // Restricts delivery to this app's package, which the non-exported receiver also requires.
      intent.setPackage(getPackageName());

      // Sometimes we get the Uri information in ClipData, other times we just get it in Data (intent)
      // Let's check whether it's multiple media items or just one.
      if (data.getClipData() != null) {
        clipDataArray = data.getClipData();
        if (clipDataArray.getItemCount() > 0) {
        }

        // Let's send the intent with the complete itemCount
        intent.putExtra("com.gartaro.schoolcam.receiver.CLIP_DATA_ARRAY", clipDataArray);
      } else {
        // A single pick arrives as the intent's data Uri instead of ClipData.
        mediaAssetUri = data.getData();

        // Let's send the intent with only the one media asset
        intent.putExtra("com.gartaro.schoolcam.receiver.MEDIA_URI", mediaAssetUri);
      }

      // Let's send the broadcast
      sendBroadcast(intent);
      // The HUD stays open until mReceiver broadcasts DISMISS_HUD after the files are enqueued.
      showHUD(getString(R.string.importing));
    }
  }

  /**
   * Broadcast to get info when a media asset is picked and needs to be imported to the app
   */
  private MediaAssetReceiver mediaAssetReceiver = new MediaAssetReceiver();

  /**
   * Broadcast to get info when new files are enqueued and need to be populated
   * onto the UploadQueueFragment list
   */
  EnqueuedFilesReceiver mReceiver = new EnqueuedFilesReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      super.onReceive(context, intent);

      // Dismiss the running HUDActivity now that the files are enqueued.
      Intent dismissHud = new Intent();
      // Sent as an implicit action with the default category.
      dismissHud.setAction("com.gartaro.schoolcam.activities.DISMISS_HUD");
      dismissHud.addCategory(Intent.CATEGORY_DEFAULT);
      sendBroadcast(dismissHud);

      // Newly enqueued files may make the queue non-empty, so the list view is brought forward if
      // needed.
      updateSwitcher();

      int numFiles = intent.getExtras().getInt("com.gartaro.schoolcam.receiver.NUM_FILES");

      // The count is formatted into the plural string, for example 3 gives the multiple-files
      // title with 3; a count of 1 replaces it with the singular string.
      String title =
          String.format(Locale.getDefault(), getString(R.string.title_multiple_files_queue), numFiles);
      if (numFiles == 1) {
        title = getString(R.string.title_one_file_queue);
      }
      // Anchored to the floating button's view; the action has no listener, so tapping it only
      // dismisses the snackbar.
      Snackbar.make(mFab, title, Snackbar.LENGTH_LONG)
          .setAction("Action", null).show();
    }
  };

  @Override
  public void onEmptyQueue() {
    // Called by the queue fragment when its last item is removed, so the empty view is swapped in.
    updateSwitcher();
  }
}
