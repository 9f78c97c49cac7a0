/*
 * Copies a fixed set of EXIF tags from one ExifInterface into the receiver, sets its orientation
 * to normal and writes the result to the receiver's file. This keeps capture details after a
 * file's pixels have been rewritten.
 */
package com.gartaro.schoolcam.utils

import androidx.exifinterface.media.ExifInterface

internal fun ExifInterface.copyAttributesFrom(oldExif: ExifInterface) {
    // The tags are listed by their raw EXIF names; they cover the image layout, the capture time,
    // exposure settings, GPS data and the camera's make and model.
    val attributes = listOf(
            "ImageWidth",
            "ImageLength",
            "BitsPerSample",
            "Compression",
            "PhotometricInterpretation",
            "SamplesPerPixel",
            "PlanarConfiguration",
            "YCbCrSubSampling",
            "YCbCrPositioning",
            "XResolution",
            "YResolution",
            "ResolutionUnit",
            "StripOffsets",
            "RowsPerStrip",
            "StripByteCounts",
            "JPEGInterchangeFormat",
            "JPEGInterchangeFormatLength",
            "DateTime",
            "DateTimeDigitized",
            "ExposureTime",
            "Flash",
            "FocalLength",
            "GPSAltitude",
            "GPSAltitudeRef",
            "GPSDateStamp",
            "GPSLatitude",
            "GPSLatitudeRef",
            "GPSLongitude",
            "GPSLongitudeRef",
            "GPSProcessingMethod",
            "GPSTimeStamp",
            "Make",
            "Model",
            "SubSecTime",
            "WhiteBalance"
    )
    // A tag missing from the source yields null and is skipped, so the receiver keeps whatever
    // value it already has for that tag.
    attributes.forEach { key ->
        oldExif.getAttribute(key)?.let {
            setAttribute(key, it)
        }
    }
    // The orientation is set to normal because the copied pixels are expected to be upright
    // already, for example after fixOrientation.
    resetOrientation()
    // saveAttributes rewrites the file on disk and throws an IOException if that fails.
    saveAttributes()
}
