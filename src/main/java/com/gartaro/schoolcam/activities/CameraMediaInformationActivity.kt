/*
 * Shows a just-captured photo or video, given by file path in the launching intent, and lets the
 * user name it, attach an audio recording and change annotation settings before keeping or
 * discarding it. For images, onCreate decodes and orients the photo once into originalBitmap, and
 * updateImage redraws a watermarked preview from the typed name whenever editing ends or settings
 * return. Saving renames the media and any audio file, writes the watermark and EXIF data as the
 * preferences ask, broadcasts the file URIs and finishes. Any other exit deletes the files in
 * onDestroy unless the saved flag was set first.
 */
package com.gartaro.schoolcam.activities

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.exifinterface.media.ExifInterface
import com.gartaro.schoolcam.R
import com.gartaro.schoolcam.app.SchoolCamApp
import com.gartaro.schoolcam.utils.EditTextKeyboardLifecycleObserver
import com.gartaro.schoolcam.utils.Utils
import com.gartaro.schoolcam.utils.addWatermark
import com.gartaro.schoolcam.utils.copyModifiedBitmap
import com.gartaro.schoolcam.utils.fixOrientation
import com.gartaro.schoolcam.utils.hideKeyboard
import com.gartaro.schoolcam.utils.setAnnotationsToExif
import com.google.android.material.textfield.TextInputEditText
import kotlinx.android.synthetic.main.activity_camera_media_information.*
import java.io.File
import java.lang.ref.WeakReference
import java.util.Date

class CameraMediaInformationActivity : AppCompatActivity() {
    /**
     * Read on first use in onCreate; the value is declared non-null, so the launching intent must
     * carry this extra.
     */
    private val mediaPath: String by lazy { intent.getStringExtra(EXTRA_URI) }
    /**
     * An absent extra defaults to IMAGE.
     */
    private val mediaType: Int by lazy { intent.getIntExtra(EXTRA_MEDIA_TYPE, Utils.IMAGE) }
    /**
     * Null until the recorder returns a path; on save it is renamed to match the media file.
     */
    private var audioFile: File? = null
    // Media is deleted on destroy unless the user saved it explicitly
    private var saved: Boolean = false
    /**
     * Decoded and orientation-corrected photo, set only for images; updateImage reads it but never
     * recycles it.
     */
    private lateinit var originalBitmap: Bitmap
    /**
     * Watermarked copy of originalBitmap, rebuilt on each updateImage and recycled before the next
     * one.
     */
    private lateinit var modifiedBitmap: Bitmap
    /**
     * Reassigned on save only when the rename succeeds, so it always names the file that exists.
     */
    private lateinit var mediaFile: File

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_media_information)
        lifecycle.addObserver(EditTextKeyboardLifecycleObserver(WeakReference<TextInputEditText>(etFilename)))

        mediaFile = File(mediaPath)

        supportActionBar?.apply {
            setHomeAsUpIndicator(R.drawable.ic_delete)
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }
        // Prefilled with the last saved name; save renames the file only when the text differs
        // from this stored value.
        etFilename.setText(SchoolCamApp.getInstance().prefs.lastMediaFilename)
        when (mediaType) {
            Utils.IMAGE -> {
                supportActionBar?.title = getString(R.string.title_image_info)
                divider1.visibility = View.VISIBLE
                divider2.visibility = View.VISIBLE
                divider3.visibility = View.VISIBLE
                divider4.visibility = View.VISIBLE
                btnAnnotationSettings.visibility = View.VISIBLE
                btnAnnotationSettings.setOnClickListener {
                    val intent =
                        AnnotationSettingsActivity.getIntent(
                            this,
                            mediaPath,
                            etFilename.text.toString()
                        )
                    startActivityForResult(intent, REQUEST_ANNOTATIONS_CHANGED)
                }
                btnRecordAudio.visibility = View.VISIBLE
                // The button and the audio label below open the same recorder, passing the current
                // audio path so an existing recording can be replaced.
                btnRecordAudio.setOnClickListener {
                    val intent = RecordAudioActivity.getIntent(this, mediaPath, audioFile?.absolutePath)
                    startActivityForResult(intent, REQUEST_RECORD_AUDIO)
                }

                tvAudioFilename.setOnClickListener {
                    val intent = RecordAudioActivity.getIntent(this, mediaPath, audioFile?.absolutePath)
                    startActivityForResult(intent, REQUEST_RECORD_AUDIO)
                }

                // decodeFile gives null for an unreadable file, and the non-null assertion then
                // throws; the EXIF of the same file supplies the rotation.
                val bitmap = BitmapFactory.decodeFile(mediaPath)
                originalBitmap = bitmap!!.fixOrientation(
                    ExifInterface(mediaFile.absoluteFile.toString())
                )
                updateImage()
            }
            else -> {
                supportActionBar?.title = getString(R.string.title_video_info)
                videoView.visibility = View.VISIBLE
                videoView.setVideoPath(mediaPath)
                videoView.requestFocus()
                // A press toggles between pause and resume, and the event is then handed to the
                // activity's own touch handling for the return value.
                videoView.setOnTouchListener { _, event ->
                    if (event!!.action == MotionEvent.ACTION_DOWN) {
                        if (videoView.isPlaying) {
                            videoView.pause()
                        } else {
                            videoView.resume()
                        }
                    }
                    super.onTouchEvent(event)
                }
                // Playback is muted and looped, and starts only once the player is prepared.
                videoView.setOnPreparedListener { mp ->
                    mp.setVolume(0F, 0F)
                    mp.isLooping = true
                    videoView.start()
                }
            }
        }

        // update annotations when focus changed
        etFilename.setOnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                etFilename.hideKeyboard()
                updateImage()
            }
        }

        etFilename.setOnEditorActionListener { _, _, _ ->
            updateImage()
            false
        }

        // Keeps the audio label in step with the name, e.g. typing "lab" with audio "rec.3gp"
        // shows "lab_rec.3gp"; an empty name shows just the audio name.
        etFilename.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                tvAudioFilename.text = if (s.isNullOrEmpty()) {
                    audioFile?.name
                } else {
                    "${s}_${audioFile?.name}"
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })
    }

    private fun updateImage() {
        // The lateinit check avoids an access error on the first call, and recycling frees the old
        // preview's pixels before it is replaced.
        if (this::modifiedBitmap.isInitialized) {
            if (!modifiedBitmap.isRecycled) {
                modifiedBitmap.recycle()
            }
        }
        // originalBitmap is only set for images (mediaType IMAGE), so for videos this method does
        // nothing even though the filename listeners still call it.
        if (this::originalBitmap.isInitialized) {
            if (SchoolCamApp.getInstance().prefs.inPictureAnnotations) {
                // The watermark is built from the typed name and the media file's last-modified
                // time, not the current time.
                modifiedBitmap =
                    addWatermark(
                        originalBitmap,
                        etFilename.text.toString(),
                        Date(mediaFile.lastModified())
                    )!!
                ivPhoto.setImageBitmap(modifiedBitmap)
            } else {
                ivPhoto.setImageBitmap(originalBitmap)
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_RECORD_AUDIO) {
            // Cleared first, so a result with no path drops any earlier recording from the label
            // and from the save step.
            audioFile = null
            val audioPath = data?.getStringExtra(EXTRA_AUDIO_PATH)
            audioPath?.let {
                audioFile = File(it)
            }
            tvAudioFilename.text = if (etFilename.text.isNullOrEmpty()) {
                audioFile?.name
            } else {
                "${etFilename.text}_${audioFile?.name}"
            }
            // The label is hidden whenever the recorder returned no path.
            tvAudioFilename.visibility = if (audioPath == null) View.GONE else View.VISIBLE
        } else if (requestCode == REQUEST_ANNOTATIONS_CHANGED) {
            // The settings screen may have switched in-picture annotations on or off, so the
            // preview is redrawn.
            updateImage()
        }
    }

    override fun onDestroy() {
        // The audio file is deleted only while the media file still exists; after the delete
        // dialog both are already gone.
        if (!saved) {
            if (mediaFile.exists()) {
                mediaFile.delete()
                audioFile?.delete()
            }
        }
        // Video playback is stopped for images too, since the video view exists in the layout
        // either way.
        videoView.stopPlayback()
        super.onDestroy()
    }

    override fun onBackPressed() {
        // Back never leaves directly; it asks whether to delete the capture.
        deleteMedia()
    }

    private fun deleteMedia() {
        // The dialog cannot be dismissed by tapping outside; Delete removes both files and
        // finishes, Cancel leaves everything as it is.
        val builder = AlertDialog.Builder(this).apply {
            setCancelable(false)
            setTitle(R.string.title_delete_file)
            setMessage(R.string.message_delete_file)
            setPositiveButton(R.string.action_delete) { _, _ ->
                mediaFile.delete()
                audioFile?.delete()
                finish()
            }
            setNegativeButton(R.string.action_cancel) { _, _ ->

            }
        }
        builder.show()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_media_info, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem) = when (item.itemId) {
        android.R.id.home -> {
            // The up button shows a delete icon and takes the same confirm-delete path as back.
            deleteMedia()
            true
        }
        R.id.mnSave -> {
            // Set before finish, so onDestroy keeps the files even if a later step fails to
            // rename.
            saved = true
            if (etFilename.text.toString() != SchoolCamApp.getInstance().prefs.lastMediaFilename
            ) {
                val newFile =
                    Utils.getNewFile(
                        mediaType,
                        etFilename.text.toString()
                    )
                // If the rename fails, mediaFile keeps the old path and the broadcast reports that
                // file.
                if (mediaFile.renameTo(newFile))
                    mediaFile = newFile
                SchoolCamApp.getInstance().prefs.lastMediaFilename = etFilename.text.toString()
            }
            if (mediaType == Utils.IMAGE) {
                if (SchoolCamApp.getInstance().prefs.inPictureAnnotations) {
                    // Redrawn first, so a name typed since the last redraw is the one in the
                    // watermark, then the saved image is overwritten with it.
                    updateImage()
                    // The watermarked bitmap is written over the renamed file, so the saved image
                    // carries the annotation.
                    mediaFile.copyModifiedBitmap(modifiedBitmap)
                }
                if (SchoolCamApp.getInstance().prefs.metadataAnnotations) {
                    // Metadata annotations are written independently of the in-picture watermark;
                    // both, one or neither may apply.
                    mediaFile.setAnnotationsToExif()
                }
            }
            audioFile?.let {
                // The audio is named after the media file's base name, so the two files can be
                // matched after renaming.
                val newAudioPath = Utils.getNewAudioFile(mediaFile.nameWithoutExtension)
                if (it.renameTo(newAudioPath))
                    audioFile = newAudioPath
            }
            // The broadcast action depends on media type; both carry the media file URI, and the
            // audio URI is added only when a recording exists.
            val intent = when (mediaType) {
                Utils.IMAGE -> Intent("com.gartaro.schoolcam.receiver.PHOTO_TAKEN_BROADCAST")
                else -> Intent("com.gartaro.schoolcam.receiver.VIDEO_TAKEN_BROADCAST")
            }
            intent.putExtra("com.gartaro.schoolcam.receiver.MEDIA_URI", Uri.fromFile(mediaFile).toString())
            audioFile?.let {
                intent.putExtra("com.gartaro.schoolcam.receiver.AUDIO_MEDIA_URI", Uri.fromFile(it).toString())
            }
            sendBroadcast(intent)
            finish()
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    companion object {
        /**
         * Request codes that onActivityResult uses to tell a recorder result from a settings
         * result.
         */
        private const val REQUEST_RECORD_AUDIO = 100
        private const val REQUEST_ANNOTATIONS_CHANGED = 200

        private const val EXTRA_URI = "extra_uri"
        private const val EXTRA_MEDIA_TYPE = "extra_media_type"

        /**
         * Public key under which the recorder returns the audio path in its result intent.
         */
        const val EXTRA_AUDIO_PATH = "extra_audio_path"

        @JvmStatic
        fun getIntent(context: Context, uri: String, mediaType: Int) =
            Intent(context, CameraMediaInformationActivity::class.java).apply {
                putExtra(EXTRA_URI, uri)
                putExtra(EXTRA_MEDIA_TYPE, mediaType)
            }
    }
}
