@file:JvmName("BitmapUtils")
@file:JvmMultifileClass

package com.gartaro.schoolcam.utils

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface

/**
 * Rotates by the EXIF orientation tag; values other than 3, 6 and 8, including the mirrored ones,
 * return the receiver unchanged.
 */
internal fun Bitmap.fixOrientation(exif: ExifInterface): Bitmap {
    var rotate = false
    val matrix = Matrix()

    when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) {
        3 -> {
            matrix.postRotate(180f)
            rotate = true
        }
        6 -> {
            matrix.postRotate(90f)
            rotate = true
        }
        8 -> {
            matrix.postRotate(270f)
            rotate = true
        }
    }

    return if (rotate) {
        // On rotation the receiver is recycled, so callers must use only the returned bitmap.
        val rotatedBitmap = Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
        recycle()
        rotatedBitmap
    } else {
        this
    }
}
