package com.gartaro.datasourceframework.servicemanager;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.gartaro.datasourceframework.datasource.CommonDatasource;

/**
 * Base for the sign-in of each storage service. A manager keeps its session in the framework's
 * own preferences, so a manager created again at the next start is still logged in, and it
 * reports logins, logouts and authentication errors to its listener on the main thread.
 */
public abstract class CommonServiceManager {

    /**
     * Told about the session changes of a service manager, always on the main thread.
     */
    public interface ICommonServiceManager {

        void onServiceLogin(CommonServiceManager serviceManager);

        void onServiceLogout(CommonServiceManager serviceManager);

        void onServiceErrorAuthenticating(CommonServiceManager serviceManager, String errorMessage);
    }

    private static final String PREFS_NAME = "datasourceframework";

    protected final Context context;
    protected final ICommonServiceManager listener;
    protected CommonDatasource datasource;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public CommonServiceManager(Context context, ICommonServiceManager listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * @return the e-mail of the logged-in account, or null when nobody is logged in.
     */
    public abstract String getUserId();

    /**
     * @return a fixed id of the service, under which folders chosen in it are stored.
     */
    public abstract String getServiceId();

    public abstract String getServiceName();

    /**
     * Starts the service's own sign-in from the given activity.
     */
    public abstract void login(Activity activity);

    /**
     * Forgets the session and reports onServiceLogout. May be called from any thread.
     */
    public abstract void logout();

    /**
     * @return the data source of the logged-in account, or null when nobody is logged in.
     */
    public CommonDatasource getDatasource() {
        return datasource;
    }

    public boolean isAuthorized() {
        return datasource != null;
    }

    protected SharedPreferences getPrefs() {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    protected void notifyLogin() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onServiceLogin(CommonServiceManager.this);
            }
        });
    }

    protected void notifyLogout() {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onServiceLogout(CommonServiceManager.this);
            }
        });
    }

    protected void notifyErrorAuthenticating(final String errorMessage) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                listener.onServiceErrorAuthenticating(CommonServiceManager.this, errorMessage);
            }
        });
    }

    private void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

}
