package com.gartaro.schoolcam.utils;

import android.content.res.Resources;

public class IntUtils {

    /**
     * Converts density-independent pixels to whole screen pixels, rounded to the nearest.
     */
    public static int getPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }
}
