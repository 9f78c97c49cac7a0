/*
 * Stand-in for Fabric's kit starter, io.fabric.sdk.android.Fabric (not served here): only what the
 * app's start calls. It records in the log that the crash-reporting kits were started; nothing is
 * sent anywhere.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    private static final String TAG = "Fabric";

    /** Starts each kit for the application of this context. */
    public static void with (Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i(TAG, kit.getClass().getSimpleName() + " started for "
                    + context.getApplicationContext().getPackageName());
        }
    }
}
