/*
 * Records a voice note for a photo, plays it back and returns the note's file path to the caller
 * as the activity result. One button changes role with the state: it stops while isRecording is
 * set, records while recordedAudioFile is null, and otherwise toggles playback. The visibility of
 * btnDeleteAudio acts as the "audio exists" signal for the back and up handling and for the save
 * menu item. onDestroy deletes the audio file unless saveAudio has set saved, so the caller keeps
 * only a file whose path it received in the result.
 */
package com.gartaro.schoolcam.activities

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.os.SystemClock
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.gartaro.schoolcam.R
import com.gartaro.schoolcam.utils.Utils
import com.gartaro.schoolcam.utils.removeFilePrefix
import com.bumptech.glide.Glide
import kotlinx.android.synthetic.main.activity_record_audio.*
import java.io.File
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

class RecordAudioActivity : AppCompatActivity() {
    /**
     * Read on first use, which is the Glide load in onCreate; the value comes from the extra set
     * by getIntent.
     */
    private val mediaPath: String by lazy { intent.getStringExtra(EXTRA_PHOTO_PATH) }
    private val mediaFile: File by lazy { File(mediaPath) }
    /**
     * Null means there is no audio yet; it is set from the caller's previous path or by
     * startRecording.
     */
    private var recordedAudioFile: File? = null
    private var saved = false
    /**
     * Set at the start of startRecording, even while the permission request is pending; cleared by
     * stopRecording or by a denied permission.
     */
    private var isRecording = false
    private var recorder: MediaRecorder? = null
    private var mediaPlayer: MediaPlayer? = null
    private var timerTask: TimerTask? = null
    private var timer: Timer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_record_audio)

        val previousAudioPath = intent.getStringExtra(EXTRA_PREVIOUS_AUDIO_PATH)
        recordedAudioFile = if (previousAudioPath != null) File(previousAudioPath) else null

        // A previous recording opens in playback state: play icon, hidden timer, and delete and
        // save shown.
        if (recordedAudioFile != null) {
            btnRecord.setImageResource(R.drawable.ic_play)
            btnRecord.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.theme_primary))
            tvTimer.visibility = View.GONE
            btnDeleteAudio.visibility = View.VISIBLE
            btnSaveAudio.visibility = View.VISIBLE
        }

        supportActionBar?.apply {
            setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_24dp)
            setDisplayHomeAsUpEnabled(true)
            setHomeButtonEnabled(true)
        }

        Glide.with(this@RecordAudioActivity).load(mediaFile).into(ivPhoto)

        // Before any player exists, isPlaying falls back to false, so the first tap on an existing
        // file plays it.
        btnRecord.setOnClickListener {
            if (isRecording) stopRecording()
            else {
                if (recordedAudioFile == null) startRecording()
                else {
                    val isPlaying = mediaPlayer?.isPlaying ?: false
                    if (isPlaying) pauseAudio()
                    else playAudio()
                }
            }
        }

        btnDeleteAudio.setOnClickListener {
            // Passing false keeps the screen open after the delete so another note can be
            // recorded.
            deleteMedia(false)
        }

        btnSaveAudio.setOnClickListener {
            saveAudio()
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == RECORD_AUDIO_REQUEST) {
            // Only the first result is checked because a single permission was requested; a grant
            // starts recording without another tap.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) startRecording()
            else isRecording = false
        }
    }

    /**
     * Deletion waits for confirmation; Cancel changes nothing. invalidateOptionsMenu makes
     * onPrepareOptionsMenu hide the save item now that the delete button is gone.
     */
    private fun deleteMedia(finishActivity: Boolean) {
        AlertDialog.Builder(this@RecordAudioActivity)
            .setCancelable(false)
            .setTitle(R.string.title_delete_file)
            .setMessage(R.string.message_delete_file)
            .setPositiveButton(R.string.action_delete) { _, _ ->
                recordedAudioFile?.delete()
                recordedAudioFile = null
                btnRecord.setImageResource(R.drawable.ic_mic)
                btnRecord.backgroundTintList =
                    ColorStateList.valueOf(ContextCompat.getColor(this, R.color.theme_primary))
                btnDeleteAudio.visibility = View.GONE
                btnSaveAudio.visibility = View.GONE
                invalidateOptionsMenu()
                if (finishActivity) finish()
            }
            .setNegativeButton(R.string.action_cancel) { _, _ -> }
            .show()
    }

    private fun startRecording() {
        isRecording = true
        if (ActivityCompat.checkSelfPermission(
                this@RecordAudioActivity, Manifest.permission.RECORD_AUDIO
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.shouldShowRequestPermissionRationale(
                this@RecordAudioActivity, Manifest.permission.RECORD_AUDIO
            )

            // The answer arrives in onRequestPermissionsResult under RECORD_AUDIO_REQUEST.
            ActivityCompat.requestPermissions(
                this@RecordAudioActivity,
                arrayOf(Manifest.permission.RECORD_AUDIO),
                RECORD_AUDIO_REQUEST
            )
        } else {
            // Keeps the display awake while recording; the flag is cleared in stopRecording and
            // onDestroy.
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

            btnRecord.setImageResource(R.drawable.ic_stop)
            btnRecord.backgroundTintList =
                ColorStateList.valueOf(ContextCompat.getColor(this, R.color.theme_red))
            tvTimer.visibility = View.VISIBLE

            // The start time is kept on the uptime clock, which the timer task also reads.
            val startTime = SystemClock.uptimeMillis()
            val localTimer = Timer()
            val localTimerTask = object : TimerTask() {
                override fun run() {
                    val elapsedMilli = SystemClock.uptimeMillis() - startTime
                    // The text is whole minutes and the remaining seconds: 75,500 ms gives 1 and
                    // 75 % 60 = 15, shown as "01:15". Minutes are not wrapped, so 100 minutes
                    // shows three digits.
                    val timeText = String.format(
                        "%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes(elapsedMilli),
                        TimeUnit.MILLISECONDS.toSeconds(elapsedMilli) % TimeUnit.MINUTES.toSeconds(1)
                    )
                    // TimerTask runs on the Timer's own thread, so the view is updated through the
                    // UI thread.
                    runOnUiThread { tvTimer.text = timeText }
                }
            }
            // A delay of 0 shows "00:00" at once, then the text updates every second.
            localTimer.schedule(localTimerTask, 0, 1000)
            timerTask = localTimerTask
            timer = localTimer

            // The new file's name is derived from the photo's base name passed through
            // removeFilePrefix.
            recordedAudioFile = Utils.getNewAudioFile(mediaFile.nameWithoutExtension.removeFilePrefix())

            val localRecorder = MediaRecorder()

            // MediaRecorder needs this order: source, then format, then encoder, then output file,
            // all before prepare().
            localRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            localRecorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
            localRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            localRecorder.setOutputFile(requireNotNull(recordedAudioFile).absolutePath)
            localRecorder.setOnErrorListener { mr, what, extra ->

            }
            localRecorder.setOnInfoListener { mr, what, extra ->

            }
            try {
                localRecorder.prepare()
            } catch (e: IOException) {
                // An unprepared recorder cannot start: it is released, the screen goes back to
                // ready-to-record without a file, and the error is shown.
                localRecorder.release()
                // stopRecording cancels the timer and clears the screen flag. Its playback UI is
                // overwritten by the next lines. recorder is still null here, so it does not touch
                // localRecorder a second time.
                stopRecording()
                recordedAudioFile?.delete()
                recordedAudioFile = null
                btnRecord.setImageResource(R.drawable.ic_mic)
                btnDeleteAudio.visibility = View.GONE
                btnSaveAudio.visibility = View.GONE
                invalidateOptionsMenu()
                Toast.makeText(this, R.string.title_error_recording, Toast.LENGTH_LONG).show()
                return
            }
            // The recorder is stored only after start succeeds, so later stop calls see only a
            // started recorder.
            localRecorder.start()
            recorder = localRecorder
        }
    }

    /**
     * Ends a recording, releases the recorder and switches the screen to playback with delete and
     * save shown.
     */
    private fun stopRecording() {
        isRecording = false
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        recorder?.apply {
            try {
                // stop() can throw when almost no audio was captured; the exception is dropped so
                // the UI still switches to playback, and the recorder is released either way.
                stop()
            } catch (e: Exception) {
            }
            release()
        }
        recorder = null

        btnRecord.setImageResource(R.drawable.ic_play)
        btnRecord.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.theme_primary))
        tvTimer.visibility = View.GONE
        btnDeleteAudio.visibility = View.VISIBLE
        btnSaveAudio.visibility = View.VISIBLE
        // Resets the text so a later recording does not briefly show the old time.
        tvTimer.text = "00:00"
        timerTask?.cancel()
        timerTask = null
        // Cancelling the timer too ends its thread.
        timer?.cancel()
        timer = null
        // Makes onPrepareOptionsMenu show the save item again.
        invalidateOptionsMenu()
    }

    private fun playAudio() {
        btnRecord.setImageResource(R.drawable.ic_stop)
        btnRecord.backgroundTintList =
            ColorStateList.valueOf(ContextCompat.getColor(this, R.color.theme_red))

        // A fresh player is built on each play, so playback restarts from the beginning. The
        // previous one is released first.
        mediaPlayer?.release()
        mediaPlayer = MediaPlayer()

        // Playback begins once the player reports it is prepared.
        mediaPlayer?.setOnPreparedListener {
            it.start()
        }

        // At the end of the clip the button returns to play; the next tap builds a new player.
        mediaPlayer?.setOnCompletionListener {
            pauseAudio()
        }

        mediaPlayer?.apply {
            // Only reached when recordedAudioFile is set, because the button dispatch plays only
            // an existing file.
            setDataSource(requireNotNull(recordedAudioFile).path)
        }
        mediaPlayer?.prepare()
    }

    /**
     * Only the icon and the player pause here; the paused position is lost because playAudio
     * releases this player.
     */
    private fun pauseAudio() {
        btnRecord.setImageResource(R.drawable.ic_play)
        btnRecord.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(this, R.color.theme_primary))
        mediaPlayer?.pause()
    }

    override fun onBackPressed() {
        // With audio present, back asks to delete the audio and then closes; choosing Cancel keeps
        // the screen open.
        if (btnDeleteAudio.visibility == View.VISIBLE) deleteMedia(true)
        else super.onBackPressed()
    }

    /**
     * Stops every resource this screen started, the same way stopRecording does, and then removes
     * an unsaved file.
     */
    override fun onDestroy() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        timerTask?.cancel()
        timerTask = null
        // Cancelling the timer too ends its thread.
        timer?.cancel()
        timer = null

        mediaPlayer?.release()
        mediaPlayer = null

        recorder?.apply {
            try {
                stop()
            } catch (e: Exception) {
            }
            release()
        }
        recorder = null

        recordedAudioFile?.apply {
            // A file passed in through the previous-audio extra is deleted too if it was not saved
            // again.
            if (!saved && exists()) delete()
        }

        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_media_info, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu?): Boolean {
        // The save item is visible only when audio exists, which the delete button's visibility
        // shows.
        menu?.findItem(R.id.mnSave)?.apply { isVisible = btnDeleteAudio.visibility == View.VISIBLE }
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Up behaves like back: it confirms the delete when audio exists and closes directly
            // otherwise.
            android.R.id.home -> {
                if (btnDeleteAudio.visibility == View.VISIBLE) {
                    deleteMedia(true)
                } else finish()
                true
            }
            R.id.mnSave -> {
                saveAudio()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun saveAudio() {
        // saved must be set before finish so that onDestroy keeps the file.
        saved = true
        setResult(Activity.RESULT_OK, Intent().apply {
            // The key "extra_audio_path" is a literal, not one of the companion constants, and the
            // caller must read this same string.
            putExtra("extra_audio_path", requireNotNull(recordedAudioFile).absolutePath)
        })
        finish()
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult to pick out this screen's permission answer.
         */
        private const val RECORD_AUDIO_REQUEST = 100
        private const val EXTRA_PHOTO_PATH = "extra_photo_path"
        private const val EXTRA_PREVIOUS_AUDIO_PATH = "extra_previous_audio_path"

        /**
         * Builds the launch intent. A null previousAudioPath opens in record mode, and a path
         * opens in playback mode.
         */
        @JvmStatic
        fun getIntent(context: Context, photoPath: String, previousAudioPath: String?) =
            Intent(context, RecordAudioActivity::class.java).apply {
                putExtra(EXTRA_PHOTO_PATH, photoPath)
                putExtra(EXTRA_PREVIOUS_AUDIO_PATH, previousAudioPath)
            }
    }
}
