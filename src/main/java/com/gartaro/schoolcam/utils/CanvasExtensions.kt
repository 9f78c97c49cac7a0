/*
 * Draws wrapped text on a canvas through a StaticLayout, with its top-left corner at a given
 * point. Layouts are built once and then reused from StaticLayoutCache under a key made of the
 * text and every layout setting. The private draw overload moves the canvas origin for the draw
 * and then puts it back.
 */
package com.gartaro.schoolcam.utils

import android.graphics.Canvas
import android.os.Build
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.text.TextUtils

fun Canvas.drawMultilineText(
        text: CharSequence,
        textPaint: TextPaint,
        width: Int,
        x: Float,
        y: Float,
        start: Int = 0,
        end: Int = text.length,
        alignment: Layout.Alignment = Layout.Alignment.ALIGN_NORMAL,
        spacingMult: Float = 1f,
        spacingAdd: Float = 0f,
        includePad: Boolean = false,
        ellipsizedWidth: Int = width,
        ellipsize: TextUtils.TruncateAt? = null
) {
    // The key joins the text, the range, the paint's alignment, size and colour, and every layout
    // argument, so a cached layout is reused only when all of these match.
    val staticLayoutKey = "$text-$start-$end-${textPaint.textAlign}-${textPaint.textSize}-${textPaint.color}-$width-$alignment-$spacingMult-$spacingAdd-$includePad-$ellipsizedWidth-$ellipsize"
    val cachedStaticLayout = StaticLayoutCache.get(staticLayoutKey)
    val staticLayout = if (cachedStaticLayout == null) {
        // The Builder is used from API 23 on; note that setLineSpacing takes the added spacing
        // first, while the older constructor takes the multiplier first.
        val staticLayoutNew: StaticLayout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StaticLayout.Builder
                    .obtain(text, start, end, textPaint, width)
                    .setAlignment(alignment)
                    .setLineSpacing(spacingAdd, spacingMult)
                    .setIncludePad(includePad)
                    .setEllipsizedWidth(ellipsizedWidth)
                    .setEllipsize(ellipsize)
                    .build()
        } else {
            StaticLayout(
                    text, start, end,
                    textPaint,
                    width, alignment, spacingMult, spacingAdd,
                    includePad, ellipsize, ellipsizedWidth)
        }
        // Only newly built layouts are stored; a hit returns the stored instance without
        // rebuilding it.
        StaticLayoutCache.set(staticLayoutKey, staticLayoutNew)
        staticLayoutNew
    } else {
        cachedStaticLayout
    }
    staticLayout.draw(this, x, y)
}

/**
 * Inside this overload, this.draw(canvas) calls the member Layout.draw(Canvas), not this function
 * again, because a member wins over an extension with the same signature.
 */
private fun StaticLayout.draw(canvas: Canvas, x: Float, y: Float) {
    val save = canvas.save()
    canvas.translate(x, y)
    try {
        this.draw(canvas)
    } finally {
        // Runs in finally, so the translate is undone even if drawing throws, and the caller's
        // canvas state is left unchanged.
        canvas.restoreToCount(save)
    }
}
