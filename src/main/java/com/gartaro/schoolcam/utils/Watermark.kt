@file:JvmName("Watermark")
@file:JvmMultifileClass

package com.gartaro.schoolcam.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.text.Layout
import android.text.TextPaint
import java.text.DateFormat
import java.util.Date

fun Bitmap.addWatermark(watermark: String?, timestamp: Date? = null, options: WatermarkOptions): Bitmap {
    // Draws on a mutable copy so the source is untouched; a null config falls back to ARGB_8888.
    val result = copy(config ?: Bitmap.Config.ARGB_8888, true)
    val canvas = Canvas(result)

    val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    textPaint.color = options.textColor
    // Size scales with width: 4000 px × 0.04 gives 160 px text and a 20 px shadow radius.
    textPaint.textSize = result.width * options.textSizeToWidthRatio
    options.shadowColor?.let { textPaint.setShadowLayer(textPaint.textSize / 8, 0f, 0f, it) }
    options.typeface?.let { textPaint.typeface = it }

    // 4000 px × 0.03 gives 120 px padding and a 3760 px text width.
    val padding = result.width * options.paddingToWidthRatio
    val text = listOfNotNull(watermark, timestamp?.let { DateFormat.getDateTimeInstance().format(it) })
            .joinToString("\n")
    // At least 1, because a zero layout width is invalid.
    val textWidth = (result.width - 2 * padding).toInt().coerceAtLeast(1)
    // Counts newline-separated lines only, and empty text still counts as one line.
    val textHeight = text.lines().size * textPaint.fontSpacing

    // Left corners align text to the start of the box, right corners to its end
    val alignment = when (options.corner) {
        Corner.TOP_LEFT, Corner.BOTTOM_LEFT -> Layout.Alignment.ALIGN_NORMAL
        Corner.TOP_RIGHT, Corner.BOTTOM_RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
    }
    val y = when (options.corner) {
        // Bottom corners lift the block by its height so the last line ends one padding above the
        // edge.
        Corner.BOTTOM_LEFT, Corner.BOTTOM_RIGHT -> result.height - padding - textHeight
        Corner.TOP_LEFT, Corner.TOP_RIGHT -> padding
    }

    canvas.drawMultilineText(text, textPaint, textWidth, padding, y, alignment = alignment)
    return result
}
