/*
 * Names the four image corners for a watermark; the order matters because the ordinal is stored.
 */
package com.gartaro.schoolcam.utils

enum class Corner { TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT }
