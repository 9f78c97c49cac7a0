/*
 * Base activity that finishes itself when a broadcast with the unauthenticated-user action
 * arrives. onResume registers the receiver, except in the class whose local name is LoginActivity,
 * and onStop removes it. Only screens between those calls react. Subclasses may override kill to
 * change what happens.
 */
package com.gartaro.schoolcam.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.gartaro.schoolcam.app.SchoolCamApp;

public class BaseAuthenticatedActivity extends AppCompatActivity {

    /**
     * Senders must use exactly this action string for registered screens to close.
     */
    public static final String  UNAUTH_USER_BROADCAST = "com.gartaro.schoolcam.activities.UNAUTH_USER";
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Calls kill rather than finish so that a subclass override decides the outcome.
            BaseAuthenticatedActivity.this.kill();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // LoginActivity doesn't listen for the unauthenticated-user broadcast.
        if (!this.getLocalClassName().equals("LoginActivity")) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(UNAUTH_USER_BROADCAST);
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.registerReceiver(this.receiver, intentFilter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unregistering throws when the receiver was never registered,
        // as in LoginActivity.
        try {
            // For LoginActivity nothing was registered, so this throws and the catch below handles
            // it.
            this.unregisterReceiver(this.receiver);
        } catch (IllegalArgumentException e) {
            // The exception is only logged and the stop goes on normally.
            Log.d(SchoolCamApp.TAG, "Captured exception with message: " + e.getMessage());
        }
    }

    protected void kill() {
        this.finish();
    }
}
