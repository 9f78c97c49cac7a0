/*
 * Holds watermark styling. Corner, text size and colour are read from and written to the app
 * preferences on every access, so any instance sees the current saved values. Typeface, padding
 * ratio and shadow colour live only in the instance.
 */
package com.gartaro.schoolcam.utils

import android.graphics.Color
import android.graphics.Typeface
import com.gartaro.schoolcam.app.SchoolCamApp

class WatermarkOptions {

    var typeface: Typeface? = null
        private set

    /**
     * The getter ignores the backing field's default and indexes Corner.values() with the stored
     * ordinal, e.g. 3 gives BOTTOM_RIGHT.
     */
    var corner = Corner.BOTTOM_RIGHT
        get() = Corner.values()[SchoolCamApp.getInstance().prefs.annotationsTextPosition]
        set(value) {
            SchoolCamApp.getInstance().prefs.annotationsTextPosition = value.ordinal
            field = value
        }
    var paddingToWidthRatio = 0.03f
    var textSizeToWidthRatio = 0.04f
        get() = SchoolCamApp.getInstance().prefs.annotationsTextSize
        set(value) {
            SchoolCamApp.getInstance().prefs.annotationsTextSize = value
            field = value
        }
    /**
     * The shadow colour is fixed to black and cannot be changed.
     */
    val shadowColor: Int? = Color.BLACK
    var textColor = Color.WHITE
        get() = SchoolCamApp.getInstance().prefs.annotationsTextColor
        set(value) {
            SchoolCamApp.getInstance().prefs.annotationsTextColor = value
            field = value
        }
}
