/*
 * Stand-in for the sign-in services the app reaches through the device, for Robolectric tests and the start:
 * Google's account chooser and OAuth token (held by the platform AccountManager, which Robolectric runs), and
 * the Dropbox OAuth result that com.dropbox.core.android.AuthActivity hands back after the browser.
 * The tokens given here are the ones LocalCloudServer is told to accept.
 */
package com.gartaro.stubs;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import com.dropbox.core.android.AuthActivity;

import org.robolectric.Shadows;

public final class SignIn {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    public static final String DRIVE_TOKEN_TYPE = "oauth2:https://www.googleapis.com/auth/drive";

    private SignIn() {
    }

    /** Adds a Google account to the device with token as its Drive OAuth token. */
    public static Account addGoogleAccount(Context context, String email, String token) {
        AccountManager accountManager = AccountManager.get(context);
        Account account = new Account(email, GOOGLE_ACCOUNT_TYPE);
        Shadows.shadowOf(accountManager).addAccount(account);
        accountManager.setAuthToken(account, DRIVE_TOKEN_TYPE, token);
        return account;
    }

    /** What the account chooser returns when the user picks email. */
    public static Intent googleChooserResult(String email) {
        return new Intent()
                .putExtra(AccountManager.KEY_ACCOUNT_NAME, email)
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, GOOGLE_ACCOUNT_TYPE);
    }

    /** Leaves what AuthActivity leaves after a successful browser sign-in; Auth.getOAuth2Token() then gives token. */
    public static void completeDropboxAuth(String token, String uid) {
        AuthActivity.result = new Intent()
                .putExtra(AuthActivity.EXTRA_ACCESS_TOKEN, "oauth2:")
                .putExtra(AuthActivity.EXTRA_ACCESS_SECRET, token)
                .putExtra(AuthActivity.EXTRA_UID, uid);
    }

    /** Forgets the Dropbox sign-in result (it is static, so it outlives a test). */
    public static void resetDropboxAuth() {
        AuthActivity.result = null;
    }
}
