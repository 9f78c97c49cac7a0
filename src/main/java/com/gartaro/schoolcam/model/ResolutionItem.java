/*
 * Pairs a camera size with a flag telling whether it is the current one.
 */
package com.gartaro.schoolcam.model;

import android.hardware.Camera;

public class ResolutionItem {

    public Camera.Size size;
    public boolean isCurrent;

    public ResolutionItem(Camera.Size size, boolean isCurrent) {
        this.size = size;
        this.isCurrent = isCurrent;

    }

}
