/*
 * Turns a decoded photo upright from its EXIF orientation tag, building one rotation matrix and
 * making a rotated copy only when a quarter or half turn is needed.
 */
@file:JvmName("BitmapUtils")
@file:JvmMultifileClass

package com.gartaro.schoolcam.utils

import android.graphics.Bitmap
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface

/**
 * Rotates by the EXIF orientation tag; orientations other than the three turns, including the
 * mirrored ones, return the receiver unchanged.
 */
internal fun Bitmap.fixOrientation(exif: ExifInterface): Bitmap {
    var rotate = false
    val matrix = Matrix()

    // A missing orientation tag reads as ORIENTATION_NORMAL, so no copy is made.
    when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        ExifInterface.ORIENTATION_ROTATE_180 -> {
            matrix.postRotate(180f)
            rotate = true
        }
        ExifInterface.ORIENTATION_ROTATE_90 -> {
            matrix.postRotate(90f)
            rotate = true
        }
        ExifInterface.ORIENTATION_ROTATE_270 -> {
            matrix.postRotate(270f)
            rotate = true
        }
    }

    // The receiver is recycled once the rotated copy exists, so callers must use only the returned
    // bitmap; a 90 or 270 turn swaps the sides, e.g. 4000x3000 becomes 3000x4000.
    return if (rotate) {
        val rotatedBitmap = Bitmap.createBitmap(this, 0, 0, width, height, matrix, true)
        recycle()
        rotatedBitmap
    } else {
        this
    }
}
