/*
 * Application singleton that builds the shared managers at startup and tracks which cloud service
 * is signed in, reacting to that service's login, logout and error callbacks. onCreate stores
 * sInstance before initializeInstance runs, and SharedPrefsManager is created first because the
 * saved login service decides which service manager is built. Pro status comes from two sources.
 * Billing purchases reported to the BillingManager listener are one. The other is a Firestore
 * exception list matched against the user id or its domain, whose end time is cached in prefs.
 * Login runs that check before broadcasting AUTH_USER, and logout clears the cache, broadcasts
 * UNAUTH_USER and restarts at the login screen.
 */
package com.gartaro.schoolcam.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.android.billingclient.api.Purchase;
import com.gartaro.datasourceframework.servicemanager.CommonServiceManager;
import com.gartaro.datasourceframework.servicemanager.DropboxServiceManager;
import com.gartaro.datasourceframework.servicemanager.GDriveServiceManager;
import com.gartaro.schoolcam.BuildConfig;
import com.gartaro.schoolcam.activities.LoginActivity;
import com.gartaro.schoolcam.activities.PurchaseActivity;
import com.gartaro.schoolcam.managers.BillingManager;
import com.gartaro.schoolcam.managers.QueueManager;
import com.gartaro.schoolcam.managers.ServiceManager;
import com.gartaro.schoolcam.managers.SharedPrefsManager;
import com.gartaro.schoolcam.utils.MediaFileManager;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;

import io.fabric.sdk.android.Fabric;

import java.util.List;
import java.util.Map;

/**
 * Class that represents App
 * <p/>
 */
public class SchoolCamApp extends Application implements CommonServiceManager.ICommonServiceManager {

    /**
     * Read from the build config.
     */
    public static final String[] SKU_PRO_PURCHASES = BuildConfig.SKU_PRO_PURCHASES;

    /* Private */
    private QueueManager mQueueManager;
    /**
     * Created first in initializeInstance; the other startup steps and most methods here read from
     * it.
     */
    private SharedPrefsManager mPrefs;
    /**
     * Null when no service is signed in; replaced wholesale by setServiceManager.
     */
    private CommonServiceManager serviceManager;
    private com.google.firebase.firestore.FirebaseFirestore db;
    /**
     * Assigned in onCreate, so getInstance returns null before the Application has been created.
     */
    private static SchoolCamApp sInstance; //Singleton Instance for Application

    /* Public */
    public static String TAG = "UploadCam";
    /**
     * Folder name passed to mediaFileManager at startup to obtain its private external folder.
     */
    public static String QUEUE_FOLDER = "sc_queue"; // Queue folder
    public MediaFileManager mediaFileManager;

    public static final String DATE_FORMAT = "yyyy.MM.dd HH.mm.ss.SSS";
    public static final String FILENAME_DATE_FORMAT = "yyyyMMdd_HHmmss.SSS";
    public static final String EXIF_DATE_FORMAT = "yyyy:MM:dd HH:mm:ss";
    public static final String QUEUE_DATE_FORMAT = "MMMM dd yyyy, HH:mm";

    public static final String IAP_PUBLIC_KEY = "YOUR_IAP_PUBLIC_KEY";

    private BillingManager billingManager;

    /**
     * Get Instance of Application
     */
    public static SchoolCamApp getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate () {
        super.onCreate();
        Fabric.with(this, new Crashlytics());
        // Assigned before initializeInstance so any code reached during initialization that calls
        // getInstance gets this object.
        sInstance = this;
        sInstance.initializeInstance();
    }

    protected void initializeInstance () {
        mPrefs = new SharedPrefsManager(this);
        // NOTHING, or any code not listed, leaves serviceManager null.
        switch (mPrefs.getLoginService()) {
            case ServiceManager.NOTHING:
                // do nothing
                break;
            case ServiceManager.GOOGLE:
                serviceManager = new GDriveServiceManager(this, this);
                break;
            case ServiceManager.DROPBOX:
                serviceManager = new DropboxServiceManager(this, this);
                break;
        }
        mPrefs.setNewSession(true);
        mQueueManager = new QueueManager(this);
        db = FirebaseFirestore.getInstance();
        mediaFileManager = new MediaFileManager(getApplicationContext());
        mediaFileManager.setLogTag(TAG);
        mediaFileManager.getExternalPrivateFolder(QUEUE_FOLDER, true);
        // The listener recomputes the pro flag whenever the billing client reports purchases; the
        // setup and error callbacks do nothing.
        billingManager = new BillingManager(this, new BillingManager.BillingUpdatesListener() {
            @Override
            public void onBillingClientSetupFinished() {

            }

            @Override
            public void onContextError () {

            }

            @Override
            public void onPurchasesUpdated (List<Purchase> purchases) {
                boolean hasPaid = false;

                // Every entry sets hasPaid, whatever its SKU; only an empty list leaves it false.
                for (Purchase p : purchases) {
                    Log.i(TAG, "monthly_subscription -> Paid");
                    hasPaid = true;
                }

                boolean stillProDomain = false;
                if (!hasPaid) {
                    // The cached timestamp is in epoch seconds, and 0 means no match was recorded;
                    // with 2000 stored, a current time of 1500 seconds keeps pro and 2500 does
                    // not.
                    if (getPrefs().getExceptionListTimestamp() != 0 && getPrefs().getExceptionListTimestamp() > (System.currentTimeMillis() / 1000)) {
                        stillProDomain = true;
                    }
                }

                boolean hasPaidOrInList = hasPaid || stillProDomain;

                // isProVersion is read before setIsProVersion overwrites it, so the selected
                // folder is reset only on a change from pro to not pro.
                if (getPrefs().isProVersion() && hasPaidOrInList == false) {
                    getPrefs().resetSelectedFolder();
                }

                getPrefs().setIsProVersion(hasPaidOrInList);

                // Releases the billing manager once the first purchase update has been handled.
                if (billingManager != null) {
                    billingManager.destroy();
                }
            }
        });
    }

    /**
     * Check if the user's e-mail or domain is in the exception list for pro features
     */
    private void checkExceptionDomains (final CheckExceptionListFirebaseListener listener) {

        // Each early exit still calls onComplete so the login broadcast that waits on it is sent.
        if (getServiceManager() == null) { //Not logged In
            listener.onComplete();
            return;
        }

        final String loggedInEmail = getServiceManager().getUserId();
        if (loggedInEmail == null) { //Not logged In
            listener.onComplete();
            return;
        }

        // The timestamp is written only on a match, so a user with no match queries again on every
        // login, while a matched user is not checked again until logout clears it.
        if (getPrefs().getExceptionListTimestamp() != 0) { //If we had already checked, leave
            listener.onComplete();
            return;
        }

        db.collection("exception-domains").get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete (Task<QuerySnapshot> task) {
                if (task.isSuccessful() && task.getResult() != null) {

                    for (QueryDocumentSnapshot document : task.getResult()) {
                        Map<String, Object> data = document.getData();
                        String domain = (String) data.get("domain");
                        Timestamp subscriptionEndDate = (Timestamp) data.get("subscriptionEndDate");
                        // The text after the first '@', or the whole id when it has no '@',
                        // because indexOf returns -1 and -1 + 1 is 0.
                        String atDomain = loggedInEmail.substring(loggedInEmail.indexOf('@') + 1);

                        // An entry matches the full id or its domain, ignoring case.
                        if (domain.equalsIgnoreCase(loggedInEmail) || domain.equalsIgnoreCase(atDomain)) {
                            // Expired entries are skipped; when several entries match with future
                            // end dates, the last one read decides the stored timestamp.
                            if (subscriptionEndDate.getSeconds() > (System.currentTimeMillis() / 1000)) {
                                getPrefs().setExceptionListTimestamp(subscriptionEndDate.getSeconds());
                                getPrefs().setIsProVersion(true);
                            }
                        }
                    }
                }

                // Called whether the query succeeded or failed, so login completes either way.
                listener.onComplete();
            }
        });
    }

    public CommonServiceManager getServiceManager () {
        return serviceManager;
    }

    /**
     * Builds a new manager on each call; NOTHING clears it, and an unlisted code leaves the
     * current one unchanged.
     */
    public void setServiceManager (int serviceCode) {
        switch (serviceCode) {
            case ServiceManager.NOTHING:
                serviceManager = null;
                break;
            case ServiceManager.GOOGLE:
                serviceManager = new GDriveServiceManager(this, this);
                break;
            case ServiceManager.DROPBOX:
                serviceManager = new DropboxServiceManager(this, this);
                break;
        }

    }

    public QueueManager getQueueManager () {
        return mQueueManager;
    }

    public SharedPrefsManager getPrefs () {
        return mPrefs;
    }

    /**
     * Broadcast to change user auth status.
     *
     * @param status - status of user
     */
    private void sendAuthUserBroadcast (String status) {
        // An implicit broadcast whose action is the status string, with the default category, so
        // receivers registered for that action get it.
        Intent intent = new Intent();
        intent.setAction(status);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    public boolean isWifiConnected () {
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // Reports Wi-Fi only, not mobile data.
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        return wifiInfo.isConnected();
    }

    public boolean isNetworkAvailable () {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active, which counts as
        // unavailable.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    public boolean isProVersion () {
        return getPrefs().isProVersion();
    }

    public void upgrade (Context context) {
        // Started from the caller's context, not from the Application.
        context.startActivity(new Intent(this, PurchaseActivity.class));
    }

    @Override
    public void onServiceLogin (CommonServiceManager serviceManager) {

        // Saves the service type and resets the stored folder to that service's root; Dropbox also
        // goes through setGoogleDriveFolder.
        if (serviceManager instanceof GDriveServiceManager) {
            getPrefs().setLoginService(ServiceManager.GOOGLE);
            getPrefs().setGoogleDriveFolder("root", "My Drive", "");
        } else if (serviceManager instanceof DropboxServiceManager) {
            getPrefs().setLoginService(ServiceManager.DROPBOX);
            getPrefs().setGoogleDriveFolder("root", "My Dropbox", "");
        } else {
            getPrefs().setLoginService(ServiceManager.NOTHING);
        }

        // The AUTH_USER broadcast waits for the exception check, so receivers see the pro flag
        // that check may have set.
        checkExceptionDomains(new CheckExceptionListFirebaseListener() {
            @Override
            public void onComplete () {
                sendAuthUserBroadcast("com.gartaro.schoolcam.activities.AUTH_USER");
            }
        });
    }

    @Override
    public void onServiceLogout (CommonServiceManager serviceManager) {
        // Clears the manager, the saved service and the cached exception time before broadcasting,
        // so receivers see the signed-out state.
        setServiceManager(ServiceManager.NOTHING);
        getPrefs().setLoginService(ServiceManager.NOTHING);
        getPrefs().removeExceptionListTimestamp();
        sendAuthUserBroadcast("com.gartaro.schoolcam.activities.UNAUTH_USER");
        Intent intent = new Intent(this, LoginActivity.class);
        // NEW_TASK is needed to start an Activity from the Application context; CLEAR_TASK drops
        // any screens still on the task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    public void onServiceErrorAuthenticating (CommonServiceManager serviceManager, String errorMessage) {
        // Logs the service out, then shows the error message in a short toast.
        serviceManager.logout();
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * Callback run once the exception-list check ends, whether it queried, matched or returned
     * early.
     */
    private interface CheckExceptionListFirebaseListener {
        void onComplete ();
    }

}
