@file:JvmName("Watermark")
@file:JvmMultifileClass

package com.gartaro.schoolcam.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import android.graphics.Rect
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import com.gartaro.schoolcam.app.SchoolCamApp
import com.gartaro.schoolcam.utils.Corner.BOTTOM_LEFT
import com.gartaro.schoolcam.utils.Corner.BOTTOM_RIGHT
import com.gartaro.schoolcam.utils.Corner.TOP_LEFT
import com.gartaro.schoolcam.utils.Corner.TOP_RIGHT
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.min

private val paint by lazy { Paint(Paint.ANTI_ALIAS_FLAG) }
private val textPaint by lazy { TextPaint() }

fun addWatermark(
    bitmap: Bitmap,
    filename: String,
    dateTaken: Date,
    options: WatermarkOptions = WatermarkOptions()
): Bitmap {
    // A Canvas needs a mutable bitmap, so drawing goes onto a copy and the input bitmap is left
    // untouched.
    val newBitmap = bitmap.copy(bitmap.config, true)
    val canvas = Canvas(newBitmap)
    // For right corners the paint aligns text to the right, so the x value from
    // calculateCoordinates is the right edge of the text.
    paint.textAlign = when (options.corner) {
        TOP_LEFT, BOTTOM_LEFT -> Paint.Align.LEFT
        TOP_RIGHT, BOTTOM_RIGHT -> Paint.Align.RIGHT
    }

    // The size scales with the shorter side, e.g. 4000x3000 at a ratio of 0.04 gives 0.04 * 3000 =
    // 120 px.
    val textSize = options.textSizeToWidthRatio * when {
        newBitmap.width > newBitmap.height -> newBitmap.height
        else -> newBitmap.width
    }
    paint.textSize = textSize
    paint.color = options.textColor
    // The shadow blur is a quarter of the text size, e.g. 30 px for 120 px text.
    options.shadowColor?.let { paint.setShadowLayer(textSize / 4, 0f, 0f, it) }
    options.typeface?.let { paint.typeface = it }

    // The padding uses the smaller of the two ratios times the width, e.g. 4000 * min(0.04, 0.03)
    // = 120 px.
    val padding = newBitmap.width * min(options.textSizeToWidthRatio, options.paddingToWidthRatio)

    val watermarkText = generateWatermarkText(filename, dateTaken)
    paint.breakText(watermarkText, false, canvas.width - 2 * padding, null)

    // Copies the configured paint into the TextPaint that the layout draws with.
    textPaint.set(paint)

    val point = calculateCoordinates(
        watermarkText,
        textPaint,
        options,
        canvas.width,
        canvas.height,
        padding
    )
    canvas.drawMultilineText(
        watermarkText,
        textPaint,
        canvas.width,
        point.x,
        point.y
    )

    return newBitmap
}

@Suppress("DuplicatedCode")
private fun calculateCoordinates(
    watermarkText: String,
    paint: TextPaint,
    options: WatermarkOptions,
    width: Int,
    height: Int,
    padding: Float
): PointF = PointF(
    when (options.corner) {
        // Left corners start at the padding, and right corners end at width minus padding.
        TOP_LEFT, BOTTOM_LEFT -> padding
        TOP_RIGHT, BOTTOM_RIGHT -> width - padding
    },
    when (options.corner) {
        TOP_LEFT, TOP_RIGHT -> {
            val rect = Rect()
            paint.getTextBounds(watermarkText, 0, watermarkText.length, rect)
            // getTextBounds measures the string as a single run, so for top corners y is that
            // height.
            rect.height().toFloat()
        }
        BOTTOM_LEFT, BOTTOM_RIGHT -> {
            val rect = Rect()
            paint.getTextBounds(watermarkText, 0, watermarkText.length, rect)
            // The line count includes the empty piece after the trailing newline, e.g.
            // "name\ndate\n" splits into 3, so y = height - 3 * boundsHeight - padding.
            height - (rect.height() * watermarkText.split("\n").size) - padding
        }
    }
)

private fun generateWatermarkText(filename: String, dateTaken: Date): String {
    // These are local lazy delegates, so a formatter is created only if this call uses it.
    val dateFormatter by lazy { SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()) }
    val timeFormatter by lazy { SimpleDateFormat("HH:mm", Locale.getDefault()) }
    val prefs = SchoolCamApp.getInstance().prefs
    val sb = StringBuilder()

    if (prefs.annotationsFilename) sb.append(filename)
    if (sb.isNotEmpty()) sb.append("\n")

    if (prefs.annotationsDate) sb.append(dateFormatter.format(dateTaken))
    // If there is no date and a line has just ended, the time goes on its own line with a leading
    // space; if there is a date, the time follows it, or the line is ended when the time is off.
    when {
        sb.isEmpty() || sb.endsWith("\n") -> {
            if (prefs.annotationsTime) sb.append(" ${timeFormatter.format(dateTaken)}")
        }
        prefs.annotationsTime -> sb.append(" ${timeFormatter.format(dateTaken)}")
        else -> sb.append("\n")
    }
    if (sb.isNotEmpty() && !sb.endsWith("\n")) sb.append("\n")

    if (prefs.annotationsAuthor) sb.append(prefs.annotationsAuthorText)
    if (sb.isNotEmpty() && !sb.endsWith("\n")) sb.append("\n")

    // The year is the last four characters of the dd/MM/yyyy string, so the line reads "© yyyy
    // text".
    if (prefs.annotationsCopyright) sb.append("© ${dateFormatter.format(dateTaken).takeLast(4)} ${prefs.annotationsCopyrightText}")
    // The result always ends with a newline; with every option off it is just "\n".
    if (!sb.endsWith("\n")) sb.append("\n")

    return sb.toString()
}

// Named apart on the JVM: its signature there is that of addWatermark(bitmap, filename, dateTaken, options).
@JvmName("addWatermarkText")
fun Bitmap.addWatermark(watermark: String?, timestamp: Date? = null, options: WatermarkOptions): Bitmap {
    // Falls back to ARGB_8888 when the bitmap reports no config.
    val result = copy(config ?: Bitmap.Config.ARGB_8888, true)
    val canvas = Canvas(result)

    val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
    textPaint.color = options.textColor
    // Here the size scales with the width, e.g. 4000 * 0.04 = 160 px, and the shadow blur is an
    // eighth of it.
    textPaint.textSize = result.width * options.textSizeToWidthRatio
    options.shadowColor?.let { textPaint.setShadowLayer(textPaint.textSize / 8, 0f, 0f, it) }
    options.typeface?.let { textPaint.typeface = it }

    val padding = result.width * options.paddingToWidthRatio
    // Null parts are dropped, the timestamp uses the default locale's date-time format, and with
    // both parts null the text is empty.
    val text = listOfNotNull(watermark, timestamp?.let { DateFormat.getDateTimeInstance().format(it) })
            .joinToString("\n")
    // The box is the width inside the padding on both sides, e.g. 4000 - 2 * 120 = 3760, and it
    // stays at least 1 so the layout gets a positive width.
    val textWidth = (result.width - 2 * padding).toInt().coerceAtLeast(1)
    // Counts the lines as laid out at textWidth, wrapped ones included; empty text still counts as
    // one line.
    val textHeight = StaticLayout(text, textPaint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1f, 0f, false).lineCount * textPaint.fontSpacing

    // Left corners align text to the start of the box, right corners to its end
    val alignment = when (options.corner) {
        Corner.TOP_LEFT, Corner.BOTTOM_LEFT -> Layout.Alignment.ALIGN_NORMAL
        Corner.TOP_RIGHT, Corner.BOTTOM_RIGHT -> Layout.Alignment.ALIGN_OPPOSITE
    }
    val y = when (options.corner) {
        // Bottom corners place the top of the text so that its laid-out height ends at the padding
        // above the bottom edge.
        Corner.BOTTOM_LEFT, Corner.BOTTOM_RIGHT -> result.height - padding - textHeight
        Corner.TOP_LEFT, Corner.TOP_RIGHT -> padding
    }

    // x is always the padding; for right corners ALIGN_OPPOSITE pushes each line to the box's
    // right edge, at width minus padding.
    canvas.drawMultilineText(text, textPaint, textWidth, padding, y, alignment = alignment)
    return result
}
