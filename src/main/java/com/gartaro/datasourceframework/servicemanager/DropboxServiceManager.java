package com.gartaro.datasourceframework.servicemanager;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.gartaro.datasourceframework.datasource.DropboxDataSource;
import com.gartaro.schoolcam.R;
import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.users.FullAccount;

/**
 * Dropbox sign-in through Dropbox's OAuth2 flow. The access token and the account's e-mail are
 * stored, so a stored token restores the session at the next start.
 */
public class DropboxServiceManager extends CommonServiceManager {

    /**
     * Receives the account of a token given to {@link #initializeDropboxClient}, on the main
     * thread.
     */
    public interface AccountDataListener {
        void accountRetrieved(FullAccount account);
    }

    private static final String KEY_ACCESS_TOKEN = "dropbox_access_token";
    private static final String KEY_EMAIL = "dropbox_email";
    private static final String CLIENT_IDENTIFIER = "SchoolCam";

    private String email;

    public DropboxServiceManager(Context context, ICommonServiceManager listener) {
        super(context, listener);

        String accessToken = readAccessToken();
        if (accessToken != null) {
            email = getPrefs().getString(KEY_EMAIL, null);
            datasource = new DropboxDataSource(this, createClient(accessToken));
        }
    }

    @Override
    public String getUserId() {
        return email;
    }

    @Override
    public String getServiceId() {
        return "dropbox";
    }

    @Override
    public String getServiceName() {
        return "Dropbox";
    }

    /**
     * Starts Dropbox's OAuth2 flow. Once it is done, Auth.getOAuth2Token() holds the new token.
     */
    @Override
    public void login(Activity activity) {
        Auth.startOAuth2Authentication(activity, activity.getString(R.string.dropbox_app_key));
    }

    /**
     * @return the stored access token, or null when nobody is logged in.
     */
    public String readAccessToken() {
        return getPrefs().getString(KEY_ACCESS_TOKEN, null);
    }

    /**
     * Fetches the account of the token off the main thread and hands it to the listener. A
     * failure reports onServiceErrorAuthenticating instead.
     */
    public void initializeDropboxClient(String accessToken, final AccountDataListener accountDataListener) {
        final DbxClientV2 client = createClient(accessToken);
        new AsyncTask<Void, Void, FullAccount>() {
            private String errorMessage;

            @Override
            protected FullAccount doInBackground(Void... params) {
                try {
                    return client.users().getCurrentAccount();
                } catch (DbxException e) {
                    e.printStackTrace();
                    // The toast needs a text; some errors, such as a server error, carry no message.
                    errorMessage = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(FullAccount account) {
                if (account == null) {
                    notifyErrorAuthenticating(errorMessage);
                    return;
                }

                email = account.getEmail();
                accountDataListener.accountRetrieved(account);
            }
        }.execute();
    }

    /**
     * Stores the token with the e-mail found by {@link #initializeDropboxClient}, builds the data
     * source and reports onServiceLogin.
     */
    public void setAccessToken(String accessToken) {
        getPrefs().edit()
                .putString(KEY_ACCESS_TOKEN, accessToken)
                .putString(KEY_EMAIL, email)
                .apply();
        datasource = new DropboxDataSource(this, createClient(accessToken));
        notifyLogin();
    }

    @Override
    public void logout() {
        email = null;
        datasource = null;
        getPrefs().edit().remove(KEY_ACCESS_TOKEN).remove(KEY_EMAIL).apply();
        notifyLogout();
    }

    private DbxClientV2 createClient(String accessToken) {
        return new DbxClientV2(DbxRequestConfig.newBuilder(CLIENT_IDENTIFIER).build(), accessToken);
    }

}
