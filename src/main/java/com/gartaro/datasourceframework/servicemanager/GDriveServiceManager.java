package com.gartaro.datasourceframework.servicemanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.gartaro.datasourceframework.datasource.GDriveDatasource;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpExecuteInterceptor;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;

import java.io.IOException;

/**
 * Google Drive sign-in. The account is chosen with the device's account chooser, and Drive's
 * OAuth token comes from the device's account service. Only the account name is stored, so a
 * restored session fetches its token again with its first Drive request.
 */
public class GDriveServiceManager extends CommonServiceManager {

    /** Request code of the account chooser; the activity that calls login handles its result. */
    public static final int REQUEST_ACCOUNT_PICKER = 1;

    private static final String ACCOUNT_TYPE = "com.google";
    private static final String SCOPE = "oauth2:https://www.googleapis.com/auth/drive";
    private static final String KEY_ACCOUNT_NAME = "gdrive_account_name";
    private static final String APPLICATION_NAME = "SchoolCam";

    private final AccountManager accountManager;
    private String accountName;

    public GDriveServiceManager(Context context, ICommonServiceManager listener) {
        super(context, listener);
        accountManager = AccountManager.get(context);

        accountName = getPrefs().getString(KEY_ACCOUNT_NAME, null);
        if (accountName != null) {
            createDatasource(null);
        }
    }

    @Override
    public String getUserId() {
        // The name of a Google account is its e-mail address.
        return accountName;
    }

    @Override
    public String getServiceId() {
        return "gdrive";
    }

    @Override
    public String getServiceName() {
        return "Google Drive";
    }

    /**
     * Opens the account chooser. Its result carries {@link AccountManager#KEY_ACCOUNT_NAME}, to be
     * handed to {@link #setAccountName}.
     */
    @Override
    public void login(Activity activity) {
        Intent intent = AccountManager.newChooseAccountIntent(null, null, new String[]{ACCOUNT_TYPE}, null, null, null, null);
        activity.startActivityForResult(intent, REQUEST_ACCOUNT_PICKER);
    }

    /**
     * Gets a Drive token for the account off the main thread (the activity shows the consent
     * screen when one is needed), then keeps the account, builds the data source and reports
     * onServiceLogin. Without a token, onServiceErrorAuthenticating is reported instead.
     */
    public void setAccountName(final String accountName, final Activity activity) {
        new AsyncTask<Void, Void, String>() {
            private String errorMessage;

            @Override
            protected String doInBackground(Void... params) {
                try {
                    return fetchToken(accountName, activity);
                } catch (IOException e) {
                    e.printStackTrace();
                    Throwable error = e.getCause() != null ? e.getCause() : e;
                    errorMessage = error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(String token) {
                if (token == null) {
                    notifyErrorAuthenticating(errorMessage);
                    return;
                }

                GDriveServiceManager.this.accountName = accountName;
                getPrefs().edit().putString(KEY_ACCOUNT_NAME, accountName).apply();
                createDatasource(token);
                notifyLogin();
            }
        }.execute();
    }

    @Override
    public void logout() {
        accountName = null;
        datasource = null;
        getPrefs().edit().remove(KEY_ACCOUNT_NAME).apply();
        notifyLogout();
    }

    private void createDatasource(String token) {
        Drive drive = new Drive.Builder(new NetHttpTransport(), GsonFactory.getDefaultInstance(), new DriveAuthorizer(accountName, token))
                .setApplicationName(APPLICATION_NAME)
                .build();
        datasource = new GDriveDatasource(this, drive);
    }

    /**
     * Blocks until the account service answers, so it must not run on the main thread. With an
     * activity, the account service can show its consent screen; without one, a missing consent
     * becomes a {@link UserRecoverableAuthIOException}.
     */
    private String fetchToken(String accountName, Activity activity) throws IOException {
        Account account = new Account(accountName, ACCOUNT_TYPE);
        try {
            Bundle result = (activity != null
                    ? accountManager.getAuthToken(account, SCOPE, null, activity, null, null)
                    : accountManager.getAuthToken(account, SCOPE, null, true, null, null)).getResult();
            String token = result.getString(AccountManager.KEY_AUTHTOKEN);
            if (token == null) {
                throw new UserRecoverableAuthIOException(new UserRecoverableAuthException(
                        "Google Drive access was not granted for " + accountName,
                        (Intent) result.getParcelable(AccountManager.KEY_INTENT)));
            }
            return token;
        } catch (OperationCanceledException | AuthenticatorException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * Signs each Drive request of one account with "Authorization: Bearer <token>". A request
     * answered 401 drops the token from the account service, and its retry fetches a fresh one.
     */
    private class DriveAuthorizer implements HttpRequestInitializer, HttpExecuteInterceptor, HttpUnsuccessfulResponseHandler {

        private final String accountName;
        private volatile String token;

        DriveAuthorizer(String accountName, String token) {
            this.accountName = accountName;
            this.token = token;
        }

        @Override
        public void initialize(HttpRequest request) {
            request.setInterceptor(this);
            request.setUnsuccessfulResponseHandler(this);
        }

        @Override
        public void intercept(HttpRequest request) throws IOException {
            if (token == null) {
                token = fetchToken(accountName, null);
            }
            request.getHeaders().setAuthorization("Bearer " + token);
        }

        @Override
        public boolean handleResponse(HttpRequest request, HttpResponse response, boolean supportsRetry) {
            if (response.getStatusCode() == 401 && token != null) {
                accountManager.invalidateAuthToken(ACCOUNT_TYPE, token);
                token = null;
                return true;
            }
            return false;
        }
    }

}
