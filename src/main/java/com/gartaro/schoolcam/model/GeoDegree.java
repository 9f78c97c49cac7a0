package com.gartaro.schoolcam.model;

import androidx.exifinterface.media.ExifInterface;

/**
 * GPS position of a picture from its EXIF tags, in signed decimal degrees: south latitudes and
 * west longitudes are negative. Invalid when the tags are missing or malformed.
 */
public class GeoDegree {

    private boolean mValid;
    private float mLatitude;
    private float mLongitude;

    public GeoDegree(ExifInterface exif) {
        // getLatLong converts the degree, minute and second rationals and applies the N/S and E/W
        // references; it gives null when any of the four tags is missing or cannot be parsed.
        double[] latLong = exif.getLatLong();
        if (latLong != null) {
            mValid = true;
            mLatitude = (float) latLong[0];
            mLongitude = (float) latLong[1];
        }
    }

    public boolean isValid() {
        return mValid;
    }

    public float getLatitude() {
        return mLatitude;
    }

    public float getLongitude() {
        return mLongitude;
    }
}
