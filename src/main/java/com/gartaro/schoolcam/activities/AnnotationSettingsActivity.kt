/*
 * Shows a photo, or a bundled sample when no path is passed, with its annotation watermark, and
 * lets the user change the annotation settings while watching the preview update. The decoded,
 * orientation-corrected bitmap is kept unchanged as originalBitmap, and each redraw builds a fresh
 * watermarked copy from it. setAnnotationOptions first copies the stored preferences into the
 * views and the shared watermarkOptions. After that, each control either changes watermarkOptions
 * or writes a preference, then calls updateImage. onCreate must assign originalBitmap and
 * dateTaken before setAnnotationOptions and updateImage run, because both are lateinit and are
 * read there.
 */
package com.gartaro.schoolcam.activities

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.SeekBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatSeekBar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.exifinterface.media.ExifInterface
import com.gartaro.schoolcam.R
import com.gartaro.schoolcam.app.SchoolCamApp
import com.gartaro.schoolcam.managers.SharedPrefsManager
import com.gartaro.schoolcam.utils.Corner
import com.gartaro.schoolcam.utils.addWatermark
import com.gartaro.schoolcam.utils.fixOrientation
import com.gartaro.schoolcam.utils.WatermarkOptions
import com.google.android.material.switchmaterial.SwitchMaterial
import java.io.File
import java.util.Date
import kotlin.math.roundToInt

/**
 * Activity to show annotation settings
 * @constructor Creates a new [AnnotationSettingsActivity] instance.
 */
class AnnotationSettingsActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_URI = "extra_uri"
        private const val EXTRA_FILENAME = "extra_filename"

        // offset added to the seekbar progress so the text size never reaches zero
        private const val SEEK_BAR_OFFSET = 10

        /**
         * Builds the launch intent. The uri string is later used directly as a file path by File
         * and BitmapFactory.decodeFile. A null uri makes the activity show the sample image, and a
         * null filename falls back to the default name.
         */
        @JvmStatic
        fun getIntent(context: Context, uri: String?, filename: String?): Intent {
            val intent = Intent(context, AnnotationSettingsActivity::class.java)
            intent.putExtra(EXTRA_URI, uri)
            intent.putExtra(EXTRA_FILENAME, filename)
            return intent
        }
    }

    /**
     * Read from the intent once, on first access. A null value selects the sample-image branch in
     * onCreate.
     */
    private val mediaPath: String? by lazy {
        intent.getStringExtra(EXTRA_URI)
    }

    /**
     * The name handed to addWatermark on every redraw. It defaults when the intent carries no
     * filename, such as when the sample image is shown.
     */
    private val filename: String by lazy {
        intent.getStringExtra(EXTRA_FILENAME) ?: "Sample_image.jpg"
    }

    /**
     * The preference store comes from the application singleton, so every write made here changes
     * the settings used elsewhere in the app.
     */
    private val prefs: SharedPrefsManager by lazy {
        SchoolCamApp.getInstance().prefs
    }

    // options for the watermark
    private val watermarkOptions: WatermarkOptions by lazy {
        // A single mutable instance that the colour, corner and text-size listeners change in
        // place. The same object is passed to every addWatermark call.
        WatermarkOptions()
    }

    /**
     * Holds the latest watermarked output. It stays uninitialised until in-picture annotations are
     * first drawn, and updateImage recycles it before replacing it, so only one copy is held at a
     * time.
     */
    internal lateinit var modifiedBitmap: Bitmap

    // the original bitmap that doesn't have watermarks on it
    private lateinit var originalBitmap: Bitmap

    // need the date the picture was modified for the watermark
    private lateinit var dateTaken: Date

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be inflated here, before any of the findViewById calls below.
        setContentView(R.layout.activity_annotation_settings)

        // The up arrow sends android.R.id.home, which onOptionsItemSelected handles by finishing
        // the activity.
        supportActionBar?.apply {
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp)
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        // Each branch assigns both lateinit fields, so updateImage can safely read them
        // afterwards.
        if (mediaPath == null) {
            // no media path passed, so show some sample annotations
            originalBitmap = BitmapFactory.decodeResource(resources, R.drawable.sample_annotation)
            // The sample has no file, so the current time is used as its date.
            dateTaken = Date()
        } else {
            // load the original bitmap and make sure it has the correct orientation
            val file = File(mediaPath)
            // ExifInterface reads the orientation tag from the same file, so fixOrientation can
            // turn the decoded pixels upright before any watermark is drawn.
            originalBitmap = BitmapFactory.decodeFile(mediaPath).fixOrientation(ExifInterface(file.absoluteFile.toString()))
            // The date comes from the file's last-modified time, not from capture metadata.
            dateTaken = Date(file.lastModified())
        }

        // updates option views from the preferences
        setAnnotationOptions()
        // updates image so in picture annotations are visible immediately
        updateImage()

        // Only onStopTrackingTouch acts, so a drag triggers one full redraw when the finger lifts
        // rather than one per progress step.
        findViewById<AppCompatSeekBar>(R.id.sbTextSize).setOnSeekBarChangeListener(object :
            SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {}
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {
                // The ratio is (progress + 10) / 60 * 0.04. For example, progress 50 gives 60 / 60
                // * 0.04 = 0.04, and progress 0 gives about 0.0067, never zero.
                // setAnnotationOptions applies the inverse, round(size / 0.04 * 60) - 10, so a
                // stored 0.04 maps back to 50.
                seekBar?.progress?.let { seekbarValue ->
                    watermarkOptions.textSizeToWidthRatio = (seekbarValue + SEEK_BAR_OFFSET) / 60f * 0.04f
                    updateImage()
                }
            }
        })

        // sets red as the text color
        findViewById<ImageView>(R.id.ivRed).setOnClickListener {
            // Each swatch handler selects itself and clears the other five, so exactly one colour
            // swatch appears selected after any tap.
            findViewById<ImageView>(R.id.ivRed).isSelected = true
            findViewById<ImageView>(R.id.ivYellow).isSelected = false
            findViewById<ImageView>(R.id.ivBlue).isSelected = false
            findViewById<ImageView>(R.id.ivWhite).isSelected = false
            findViewById<ImageView>(R.id.ivPink).isSelected = false
            findViewById<ImageView>(R.id.ivLightBlue).isSelected = false
            watermarkOptions.textColor = ContextCompat.getColor(this, R.color.theme_red)
            updateImage()
        }

        // sets yellow as the text color
        findViewById<ImageView>(R.id.ivYellow).setOnClickListener {
            findViewById<ImageView>(R.id.ivRed).isSelected = false
            findViewById<ImageView>(R.id.ivYellow).isSelected = true
            findViewById<ImageView>(R.id.ivBlue).isSelected = false
            findViewById<ImageView>(R.id.ivWhite).isSelected = false
            findViewById<ImageView>(R.id.ivPink).isSelected = false
            findViewById<ImageView>(R.id.ivLightBlue).isSelected = false
            watermarkOptions.textColor = ContextCompat.getColor(this, R.color.theme_yellow)
            updateImage()
        }

        // sets blue as the text color
        findViewById<ImageView>(R.id.ivBlue).setOnClickListener {
            findViewById<ImageView>(R.id.ivRed).isSelected = false
            findViewById<ImageView>(R.id.ivYellow).isSelected = false
            findViewById<ImageView>(R.id.ivBlue).isSelected = true
            findViewById<ImageView>(R.id.ivWhite).isSelected = false
            findViewById<ImageView>(R.id.ivPink).isSelected = false
            findViewById<ImageView>(R.id.ivLightBlue).isSelected = false
            // Blue uses theme_primary. setAnnotationOptions maps that same colour back to ivBlue
            // when restoring the selection.
            watermarkOptions.textColor = ContextCompat.getColor(this, R.color.theme_primary)
            updateImage()
        }

        // sets white as the text color
        findViewById<ImageView>(R.id.ivWhite).setOnClickListener {
            findViewById<ImageView>(R.id.ivRed).isSelected = false
            findViewById<ImageView>(R.id.ivYellow).isSelected = false
            findViewById<ImageView>(R.id.ivBlue).isSelected = false
            findViewById<ImageView>(R.id.ivWhite).isSelected = true
            findViewById<ImageView>(R.id.ivPink).isSelected = false
            findViewById<ImageView>(R.id.ivLightBlue).isSelected = false
            // White is the platform constant rather than a resource colour. It is also the first
            // branch checked when the stored colour is restored.
            watermarkOptions.textColor = Color.WHITE
            updateImage()
        }

        // sets pink as the text color
        findViewById<ImageView>(R.id.ivPink).setOnClickListener {
            findViewById<ImageView>(R.id.ivRed).isSelected = false
            findViewById<ImageView>(R.id.ivYellow).isSelected = false
            findViewById<ImageView>(R.id.ivBlue).isSelected = false
            findViewById<ImageView>(R.id.ivWhite).isSelected = false
            findViewById<ImageView>(R.id.ivPink).isSelected = true
            findViewById<ImageView>(R.id.ivLightBlue).isSelected = false
            watermarkOptions.textColor = ContextCompat.getColor(this, R.color.theme_pink)
            updateImage()
        }

        // sets light blue as the text color
        findViewById<ImageView>(R.id.ivLightBlue).setOnClickListener {
            findViewById<ImageView>(R.id.ivRed).isSelected = false
            findViewById<ImageView>(R.id.ivYellow).isSelected = false
            findViewById<ImageView>(R.id.ivBlue).isSelected = false
            findViewById<ImageView>(R.id.ivWhite).isSelected = false
            findViewById<ImageView>(R.id.ivPink).isSelected = false
            findViewById<ImageView>(R.id.ivLightBlue).isSelected = true
            watermarkOptions.textColor = ContextCompat.getColor(this, R.color.theme_light_blue)
            updateImage()
        }

        // sets bottom right corner as the watermark corner position
        findViewById<ImageView>(R.id.ivBottomRight).setOnClickListener {
            // The four corner buttons follow the same pattern as the swatches: one is selected and
            // the other three are cleared before the corner is set.
            findViewById<ImageView>(R.id.ivBottomRight).isSelected = true
            findViewById<ImageView>(R.id.ivBottomLeft).isSelected = false
            findViewById<ImageView>(R.id.ivTopRight).isSelected = false
            findViewById<ImageView>(R.id.ivTopLeft).isSelected = false
            watermarkOptions.corner = Corner.BOTTOM_RIGHT
            updateImage()
        }

        // sets bottom left corner as the watermark corner position
        findViewById<ImageView>(R.id.ivBottomLeft).setOnClickListener {
            findViewById<ImageView>(R.id.ivBottomRight).isSelected = false
            findViewById<ImageView>(R.id.ivBottomLeft).isSelected = true
            findViewById<ImageView>(R.id.ivTopRight).isSelected = false
            findViewById<ImageView>(R.id.ivTopLeft).isSelected = false
            watermarkOptions.corner = Corner.BOTTOM_LEFT
            updateImage()
        }

        // sets top right corner as the watermark corner position
        findViewById<ImageView>(R.id.ivTopRight).setOnClickListener {
            findViewById<ImageView>(R.id.ivBottomRight).isSelected = false
            findViewById<ImageView>(R.id.ivBottomLeft).isSelected = false
            findViewById<ImageView>(R.id.ivTopRight).isSelected = true
            findViewById<ImageView>(R.id.ivTopLeft).isSelected = false
            watermarkOptions.corner = Corner.TOP_RIGHT
            updateImage()
        }

        // sets top left corner as the watermark corner position
        findViewById<ImageView>(R.id.ivTopLeft).setOnClickListener {
            findViewById<ImageView>(R.id.ivBottomRight).isSelected = false
            findViewById<ImageView>(R.id.ivBottomLeft).isSelected = false
            findViewById<ImageView>(R.id.ivTopRight).isSelected = false
            findViewById<ImageView>(R.id.ivTopLeft).isSelected = true
            watermarkOptions.corner = Corner.TOP_LEFT
            updateImage()
        }

        // The preference is written before updateImage runs. This listener is attached after
        // setAnnotationOptions has set the switch, so restoring the initial value neither writes
        // back nor redraws.
        findViewById<SwitchMaterial>(R.id.swTime).setOnCheckedChangeListener { _, isChecked ->
            prefs.annotationsTime = isChecked
            updateImage()
        }

        findViewById<SwitchMaterial>(R.id.swDate).setOnCheckedChangeListener { _, isChecked ->
            prefs.annotationsDate = isChecked
            updateImage()
        }

        findViewById<SwitchMaterial>(R.id.swFilename).setOnCheckedChangeListener { _, isChecked ->
            prefs.annotationsFilename = isChecked
            updateImage()
        }

        findViewById<SwitchMaterial>(R.id.swCopyright).setOnCheckedChangeListener { _, isChecked ->
            prefs.annotationsCopyright = isChecked
            // The text field is only enabled or disabled. Its stored text is kept either way, so
            // turning the switch back on restores the previous value.
            findViewById<EditText>(R.id.etCopyright).isEnabled = isChecked
            updateImage()
        }

        findViewById<SwitchMaterial>(R.id.swAuthor).setOnCheckedChangeListener { _, isChecked ->
            prefs.annotationsAuthor = isChecked
            findViewById<EditText>(R.id.etAuthor).isEnabled = isChecked
            updateImage()
        }

        // Each keystroke stores the text and rebuilds the whole watermarked bitmap. The watcher is
        // attached after setAnnotationOptions calls setText, so loading the saved text does not
        // fire it.
        findViewById<EditText>(R.id.etAuthor).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                prefs.annotationsAuthorText = s.toString()
                updateImage()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        findViewById<EditText>(R.id.etCopyright).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                prefs.annotationsCopyrightText = s.toString()
                updateImage()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
    }

    /**
     * Updates image to match options
     */
    private fun updateImage() {
        // recycles previous image's bitmap to save memory
        if (this::modifiedBitmap.isInitialized && !modifiedBitmap.isRecycled) {
            // The old output is recycled before the reference is replaced. originalBitmap is never
            // recycled here, because every rebuild starts from it.
            modifiedBitmap.recycle()
        }

        // Updates image if in picture annotations are enabled
        if (findViewById<SwitchMaterial>(R.id.swInPictureAnnotations).isChecked) {
            // The watermark is drawn from the unmarked original each time, so repeated changes
            // never stack one annotation on top of another.
            modifiedBitmap = addWatermark(originalBitmap, filename, dateTaken, watermarkOptions)
            findViewById<ImageView>(R.id.ivPhoto).setImageBitmap(modifiedBitmap)
        } else { // when in picture annotations are disabled image becomes original bitmap
            // When annotations are off, the preview shows the original, and any previous
            // watermarked copy has already been recycled above.
            findViewById<ImageView>(R.id.ivPhoto).setImageBitmap(originalBitmap)
        }
    }

    /**
     * Sets views to display preferences
     */
    private fun setAnnotationOptions() {
        // in picture annotations switch
        findViewById<SwitchMaterial>(R.id.swInPictureAnnotations).isChecked = prefs.inPictureAnnotations
        // makes sure in picture adjustments are hidden when in picture annotations are disabled
        findViewById<SwitchMaterial>(R.id.swInPictureAnnotations).setOnCheckedChangeListener { _, isChecked ->
            updateImage()
            // Inside this listener the switch already reports its new state, which is why the
            // updateImage call above sees the new value. The settings panel is then shown or
            // hidden, and the choice is stored.
            findViewById<ConstraintLayout>(R.id.lyInPictureSettings).visibility = if (isChecked) View.VISIBLE else View.GONE
            prefs.inPictureAnnotations = isChecked
        }

        // in picture settings are initially hidden if in picture annotations are disabled
        findViewById<ConstraintLayout>(R.id.lyInPictureSettings).visibility =
            if (findViewById<SwitchMaterial>(R.id.swInPictureAnnotations).isChecked) View.VISIBLE else View.GONE

        // exif annotation switch
        findViewById<SwitchMaterial>(R.id.swExifAnnotations).isChecked = prefs.metadataAnnotations
        // Only the preference changes here. There is no redraw, because this option does not
        // affect the drawn preview.
        findViewById<SwitchMaterial>(R.id.swExifAnnotations).setOnCheckedChangeListener { _, isChecked ->
            prefs.metadataAnnotations = isChecked
        }

        // txt size
        findViewById<AppCompatSeekBar>(R.id.sbTextSize).progress = (prefs.annotationsTextSize / 0.04 * 60).roundToInt() - SEEK_BAR_OFFSET

        // sets the text color
        watermarkOptions.textColor = prefs.annotationsTextColor
        // The stored colour int is compared with each resolved colour in order, and the first
        // match is highlighted. A stored colour that matches none still becomes the text colour,
        // but no swatch appears selected.
        when (prefs.annotationsTextColor) {
            Color.WHITE -> {
                findViewById<ImageView>(R.id.ivWhite).isSelected = true
            }
            // The resource colours are resolved against this context each time they are compared,
            // so a theme or resource change alters which stored values match.
            ContextCompat.getColor(this, R.color.theme_red) -> {
                findViewById<ImageView>(R.id.ivRed).isSelected = true
            }
            ContextCompat.getColor(this, R.color.theme_yellow) -> {
                findViewById<ImageView>(R.id.ivYellow).isSelected = true
            }
            ContextCompat.getColor(this, R.color.theme_primary) -> {
                findViewById<ImageView>(R.id.ivBlue).isSelected = true
            }
            ContextCompat.getColor(this, R.color.theme_pink) -> {
                findViewById<ImageView>(R.id.ivPink).isSelected = true
            }
            ContextCompat.getColor(this, R.color.theme_light_blue) -> {
                findViewById<ImageView>(R.id.ivLightBlue).isSelected = true
            }
        }

        // sets the watermark position
        watermarkOptions.corner = Corner.values()[prefs.annotationsTextPosition]
        // The lookup just above indexes Corner.values() by the stored integer, so a value outside
        // the enum's range throws before this point is reached. Here the button matching that
        // ordinal is highlighted.
        when (prefs.annotationsTextPosition) {
            Corner.TOP_LEFT.ordinal -> {
                findViewById<ImageView>(R.id.ivTopLeft).isSelected = true
            }
            Corner.TOP_RIGHT.ordinal -> {
                findViewById<ImageView>(R.id.ivTopRight).isSelected = true
            }
            Corner.BOTTOM_LEFT.ordinal -> {
                findViewById<ImageView>(R.id.ivBottomLeft).isSelected = true
            }
            Corner.BOTTOM_RIGHT.ordinal -> {
                findViewById<ImageView>(R.id.ivBottomRight).isSelected = true
            }
        }

        // These switches are set before onCreate attaches their listeners, so restoring them does
        // not write preferences or trigger redraws.
        findViewById<SwitchMaterial>(R.id.swTime).isChecked = prefs.annotationsTime
        findViewById<SwitchMaterial>(R.id.swDate).isChecked = prefs.annotationsDate
        findViewById<SwitchMaterial>(R.id.swFilename).isChecked = prefs.annotationsFilename
        findViewById<SwitchMaterial>(R.id.swCopyright).isChecked = prefs.annotationsCopyright
        findViewById<SwitchMaterial>(R.id.swAuthor).isChecked = prefs.annotationsAuthor

        // should be false if corresponding option switch is disabled
        findViewById<EditText>(R.id.etCopyright).isEnabled = findViewById<SwitchMaterial>(R.id.swCopyright).isChecked
        findViewById<EditText>(R.id.etAuthor).isEnabled = findViewById<SwitchMaterial>(R.id.swAuthor).isChecked

        // sets editText defaults
        findViewById<EditText>(R.id.etCopyright).setText(prefs.annotationsCopyrightText)
        // The saved text is loaded before the text watchers exist, so these calls do not echo back
        // into preferences.
        findViewById<EditText>(R.id.etAuthor).setText(prefs.annotationsAuthorText)
    }

    /**
     * The home id, sent by the up arrow, finishes the activity and returns true. Any other item,
     * or a null item, is passed to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean =
        item?.let {
            when (it.itemId) {
                android.R.id.home -> {
                    finish()
                    true
                }
                else -> super.onOptionsItemSelected(it)
            }
        } ?: super.onOptionsItemSelected(item)
}
