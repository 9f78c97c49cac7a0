/*
 * Lets the user sign in to Google Drive or Dropbox and then leaves for the camera or uploads
 * screen. On create, an app service manager that is already authorized sends the user straight to
 * the camera; otherwise a receiver waits for the auth broadcast, which opens the uploads screen.
 * The login buttons pick the app-wide service manager and call its login. Google Drive results
 * come back through onActivityResult with an account name, while a Dropbox token is picked up on
 * resume. Both paths run AuthManager's additional account check before the account name or token
 * is stored, and show a progress overlay meanwhile.
 */
package com.gartaro.schoolcam.activities;

import android.accounts.AccountManager;
import android.app.Activity;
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
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.gartaro.datasourceframework.servicemanager.DropboxServiceManager;
import com.gartaro.datasourceframework.servicemanager.GDriveServiceManager;
import com.gartaro.schoolcam.R;
import com.gartaro.schoolcam.app.SchoolCamApp;
import com.gartaro.schoolcam.auth.AuthManager;
import com.gartaro.schoolcam.interfaces.IAdditionalAuthListener;
import com.gartaro.schoolcam.managers.ServiceManager;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.users.FullAccount;

public class LoginActivity extends Activity {

    /**
     * Request codes compared against requestCode in onActivityResult to tell which provider's
     * authorization has returned.
     */
    private static final int REQUEST_AUTHORIZE_GOOGLE_DRIVE = 1;
    private static final int REQUEST_AUTHORIZE_DROPBOX = 2;
    /**
     * Action the receiver below listens for; any matching broadcast finishes this screen and opens
     * uploads.
     */
    public static final String AUTH_USER_BROADCAST = "com.gartaro.schoolcam.activities.AUTH_USER";
    private RelativeLayout mHUDLayout;
    /**
     * Registered only when the user is not yet authorized; the broadcast's contents are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            startNextActivity(false);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        mHUDLayout = findViewById(R.id.hudLayout);

        ProgressBar hud = findViewById(R.id.hud);
        // Tints the indeterminate spinner white so it shows on the overlay.
        hud.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);

        // If already logged in to Google Drive or Dropbox, start the camera view, else stay on the login view.
        if (SchoolCamApp.getInstance().getServiceManager() != null &&
                SchoolCamApp.getInstance().getServiceManager().isAuthorized()) {
            startNextActivity(true);
        } else {
            IntentFilter filter = new IntentFilter();
            filter.addAction(AUTH_USER_BROADCAST);
            // An intent matches only if all of its categories are in the filter, so broadcasts
            // carrying the default category still match; intents with no category match either
            // way.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Start listening for the AUTH broadcasts
            this.registerReceiver(receiver, filter);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from Dropbox's own auth screen, but acts only
        // when Dropbox is the current manager and no token is saved yet.
        if (SchoolCamApp.getInstance().getServiceManager() instanceof DropboxServiceManager) {
            if (((DropboxServiceManager) SchoolCamApp.getInstance().getServiceManager()).readAccessToken() == null) {
                // Gives the token from a finished Dropbox auth flow, or null when no flow has
                // finished, in which case nothing else happens.
                final String accessToken = Auth.getOAuth2Token();
                if (accessToken != null) {
                    // The overlay stays up until the additional-auth callback answers.
                    mHUDLayout.setVisibility(View.VISIBLE);
                    ((DropboxServiceManager) SchoolCamApp.getInstance().getServiceManager()).initializeDropboxClient(accessToken, new DropboxServiceManager.AccountDataListener() {
						@Override
						public void accountRetrieved(FullAccount account) {
							AuthManager.checkAdditionalAuth(LoginActivity.this, account.getEmail(), new IAdditionalAuthListener() {
								@Override
								public void onAdditionalAuthResponse(boolean authorized) {
									mHUDLayout.setVisibility(View.GONE);
									// The token is stored only when the account's email passes the
									// check; when it is denied, the token is left unsaved.
									if (authorized) {
										((DropboxServiceManager) SchoolCamApp.getInstance().getServiceManager()).setAccessToken(accessToken);
									}
								}
								@Override
								public void onError(String message) {
									mHUDLayout.setVisibility(View.GONE);
								}
							});
						}
					});
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Throws IllegalArgumentException when the receiver was never registered, which is the
            // case when onCreate went straight to the camera; the exception is caught and logged.
            this.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            Log.d(SchoolCamApp.TAG, "Captured exception with message: " + e.getMessage());
        }
        super.onDestroy();
    }

    @SuppressWarnings("unused")
    public void onGDriveLogin(View view) {
        // Set Google Drive service manager as default service manager.
        SchoolCamApp.getInstance().setServiceManager(ServiceManager.GOOGLE);
        // Starts the provider's own login flow; its result arrives through onActivityResult or,
        // for the Dropbox token, through onResume.
        SchoolCamApp.getInstance().getServiceManager().login(this);
    }

    @SuppressWarnings("unused")
    public void onDropboxLogin(View view) {
        // Set Dropbox service manager as default service manager.
        SchoolCamApp.getInstance().setServiceManager(ServiceManager.DROPBOX);
        SchoolCamApp.getInstance().getServiceManager().login(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed Google result falls through with no message.
        switch (requestCode) {
            case REQUEST_AUTHORIZE_GOOGLE_DRIVE:
                if (resultCode == RESULT_OK) {
                    if (data != null && data.getExtras() != null) {
                        final String accountName = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                        if (accountName != null) {
                            mHUDLayout.setVisibility(View.VISIBLE);
                            AuthManager.checkAdditionalAuth(this, accountName, new IAdditionalAuthListener() {
                                @Override
                                public void onAdditionalAuthResponse(boolean authorized) {
                                    // On success the overlay is left shown while setAccountName
                                    // takes over; only denial or an error hides it here.
                                    if (authorized) {
                                        ((GDriveServiceManager) SchoolCamApp.getInstance().getServiceManager()).setAccountName(accountName, LoginActivity.this);
                                    } else {
                                        mHUDLayout.setVisibility(View.GONE);
                                    }
                                }

                                @Override
                                public void onError(String message) {
                                    mHUDLayout.setVisibility(View.GONE);
                                    Log.e(SchoolCamApp.TAG, "Error: " + message);
                                }
                            });
                        } else {
                            // A result without an account name cannot be checked, so the overlay
                            // is hidden and an error toast is shown.
                            mHUDLayout.setVisibility(View.GONE);
                            Toast.makeText(this, R.string.error_login_name, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        mHUDLayout.setVisibility(View.GONE);

                        Toast.makeText(this, R.string.error_login_name, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case REQUEST_AUTHORIZE_DROPBOX:
                // For any Dropbox result the overlay is hidden first. OK reports the login to the
                // app, and anything else logs out and clears the chosen provider.
                mHUDLayout.setVisibility(View.GONE);
                if (resultCode == RESULT_OK) {
                    SchoolCamApp.getInstance().onServiceLogin(SchoolCamApp.getInstance().getServiceManager());
                } else {
                    SchoolCamApp.getInstance().getServiceManager().logout();
                    SchoolCamApp.getInstance().setServiceManager(ServiceManager.NOTHING);
                }
                break;

        }
    }

    /**
     * true opens the camera and false opens uploads. finish() removes the login screen, so Back
     * does not return to it.
     */
    private void startNextActivity(boolean shouldStartCamera) {

        Intent intent;
        if (shouldStartCamera) {
            intent = new Intent(this, CameraActivity.class);
        } else {
            intent = new Intent(this, UploadsActivity.class);
        }

        startActivity(intent);
        finish();
    }
}
