/*
 * Removes the saved media filename and its underscore from a string; otherwise returns it
 * unchanged.
 */
package com.gartaro.schoolcam.utils

import com.gartaro.schoolcam.app.SchoolCamApp

internal fun String.removeFilePrefix() = SchoolCamApp.getInstance().prefs.lastMediaFilename.let {
    if (it.isNotEmpty()) substringAfter("${it}_") else this
}
