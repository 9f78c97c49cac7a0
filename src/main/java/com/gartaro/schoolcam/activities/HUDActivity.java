/*
 * Shows a full-screen spinner with an optional caption taken from the HUD_TEXT extra. Back does
 * nothing here, and the screen closes when a broadcast with the new-files-enqueued action arrives.
 * The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.gartaro.schoolcam.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gartaro.schoolcam.R;
import com.gartaro.schoolcam.app.SchoolCamApp;

public class HUDActivity extends AppCompatActivity {

    /**
     * Extra key for the caption text read in onCreate.
     */
    public static final String HUD_TEXT = "com.gartaro.schoolcam.activities.HUD_TEXT";
    public static final String DISMISS_HUD = "com.gartaro.schoolcam.activities.DISMISS_HUD";

    /**
     * Any matching broadcast closes the overlay; the intent's contents are ignored.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hud);
        ProgressBar progressBar = findViewById(R.id.hud);
        progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        TextView txtTitle = findViewById(R.id.text);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String text = extras.getString(HUD_TEXT);
            txtTitle.setText(text);
            // A null or empty caption is hidden so it takes no space.
            if (text == null || text.isEmpty()) {
                txtTitle.setVisibility(View.GONE);
            }
        } else {
            txtTitle.setVisibility(View.GONE);
        }
        // The receiver is registered for the overlay's whole life, so a broadcast sent while it
        // is paused, as with the screen off, still closes it.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.gartaro.schoolcam.receiver.NEW_FILES_ENQUEUED");
        registerReceiver(mReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException;
        // catching and logging it lets super.onDestroy still run.
        try {
            unregisterReceiver(mReceiver);
        } catch (IllegalArgumentException ex) {
            Log.d(SchoolCamApp.TAG, "Captured exception with message: " + ex.getMessage());
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {}
}
