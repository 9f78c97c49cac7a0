package com.gartaro.schoolcam.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.gartaro.schoolcam.app.SchoolCamApp;

/**
 * Base receiver of the NEW_FILES_ENQUEUED broadcast that MediaAssetReceiver sends once captured or
 * imported files are stored. Subclasses call super.onReceive and then react to the new files.
 */
public class EnqueuedFilesReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        int numFiles = intent.getIntExtra("com.gartaro.schoolcam.receiver.NUM_FILES", 0);
        Log.d(SchoolCamApp.TAG, "Files enqueued: " + numFiles);
    }
}
