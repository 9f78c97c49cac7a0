@file:JvmName("FileUtils")
@file:JvmMultifileClass

package com.gartaro.schoolcam.utils

import android.graphics.Bitmap
import androidx.exifinterface.media.ExifInterface
import com.gartaro.schoolcam.app.SchoolCamApp
import java.io.File
import java.io.FileOutputStream

internal fun File.copyModifiedBitmap(modifiedBitmap: Bitmap) {
    // The old tags are read first, because opening the FileOutputStream truncates the file and
    // would lose them.
    val exif = ExifInterface(this.absolutePath)
    FileOutputStream(this).use { newFileOutputStream ->
        modifiedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, newFileOutputStream)
        newFileOutputStream.flush()
    }
    // The rewritten file is opened again so that the saved tags are copied onto the new JPEG.
    ExifInterface(this.absolutePath).copyAttributesFrom(exif)
}

internal fun File.setAnnotationsToExif() {
    val exif = ExifInterface(this.absolutePath)
    SchoolCamApp.getInstance().prefs.let {
        // Each tag is written only when its preference flag is on; otherwise any tag already in
        // the file stays as it is.
        if (it.annotationsCopyright) {
            exif.setAttribute(ExifInterface.TAG_COPYRIGHT, it.annotationsCopyrightText)
        }
        if (it.annotationsAuthor) {
            exif.setAttribute(ExifInterface.TAG_ARTIST, it.annotationsAuthorText)
        }
    }
    exif.saveAttributes()
}
