package com.gartaro.schoolcam.auth;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.gartaro.schoolcam.R;
import com.gartaro.schoolcam.interfaces.IAdditionalAuthListener;

/**
 * The extra step a login passes before its session is kept.
 */
public class AuthManager {

    /**
     * Asks the user to confirm signing in with the e-mail: confirming answers true, declining
     * false. A missing e-mail answers onError without asking.
     */
    public static void checkAdditionalAuth(Activity activity, String email, final IAdditionalAuthListener listener) {
        if (email == null || email.isEmpty()) {
            listener.onError(activity.getString(R.string.error_additional_auth_email));
            return;
        }

        AlertDialog alertDialog = new AlertDialog.Builder(activity, R.style.AppCompatAlertDialogStyle).create();
        alertDialog.setTitle(R.string.title_additional_auth);
        alertDialog.setMessage(activity.getString(R.string.message_additional_auth, email));
        // Only the two buttons answer, so the listener always hears exactly once.
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(R.string.action_continue),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.onAdditionalAuthResponse(true);
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.onAdditionalAuthResponse(false);
                    }
                });
        alertDialog.show();
    }
}
