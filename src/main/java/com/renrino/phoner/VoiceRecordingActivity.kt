/*
 * Runs a screen with two modes, fixed by whether the intent carries a recording path. In record
 * mode the user records a greeting of up to 30 seconds and uploads it; in playback mode the screen
 * plays an existing voicemail or call recording. A single RecordingState drives both the click
 * handlers and updateUi, and the background reader thread changes it only by posting to the UI
 * thread. While recording, readAudioLoop writes raw 16-bit mono PCM to a temp file; when that loop
 * ends, finishRecording copies the data behind a 44-byte WAV header into a second temp file, which
 * playback and the upload then use. Playback wraps a MediaPlayer, an open file stream and a
 * repeating timer that moves the seek bar, and releasePlayer tears down all three together.
 */
package com.renrino.phoner

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.view.View
import android.widget.SeekBar
import android.widget.Toast

import com.renrino.phoner.errors.ErrorHandler
import com.renrino.phoner.databinding.ActivityVoiceRecordingBinding
import com.renrino.phoner.utils.FileUtils
import com.renrino.phoner.utils.ColorUtils
import com.renrino.phoner.utils.DelayedAction
import com.renrino.phoner.utils.BuildUtils
import com.renrino.phoner.utils.defaultColorKey
import com.renrino.phoner.utils.formatTime
import com.renrino.phoner.utils.formatTimeRange
import com.renrino.phoner.utils.formatTimestamp
import com.renrino.phoner.utils.isErrorPath
import com.renrino.phoner.utils.showErrorMessage
import com.renrino.phoner.utils.showSaveToDeviceDialog
import com.renrino.phoner.utils.showSavedPath
import com.renrino.phonerengine.hide
import com.renrino.phonerengine.show

import androidx.core.content.ContextCompat

import timber.log.Timber

import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer

class VoiceRecordingActivity : BaseActivity3() {
    private lateinit var binding: ActivityVoiceRecordingBinding

    /**
     * Repeating task that copies the player position into the seek bar during playback; it is null
     * whenever no timer is running, see stopProgressTimer.
     */
    private var progressTimer: DelayedAction? = null


    /**
     * Number extra set by createIntent; it picks the seek bar tint and, in onDoneClick, the upload
     * target. It is null when the screen was opened by createPlaybackIntent.
     */
    private val myNumber by lazy { intent.getStringExtra("myNumber") }

    /**
     * Null except between the start of playback and its completion, stop or failure; it is kept
     * while paused so that startPlayback can resume the same player.
     */
    private var player: MediaPlayer? = null

    /**
     * Offers to save the recording to the device; the confirm action runs saveToDevice, which
     * saves the voiceRecording path from the intent.
     */
    protected override fun showSaveToDeviceDialog() {
        showSaveToDeviceDialog(
            this,
            R.string.save_recording_to_device,
            { saveToDevice(this) },
            null
        )
    }


    /**
     * Open handle to the file being played; MediaPlayer reads through its descriptor, so the
     * handle stays open until the player is released.
     */
    private var playbackStream: FileInputStream? = null
    /**
     * The recorder and the raw PCM output of the current take; the background reader thread reads
     * from recorder and writes to recordStream.
     */
    private var recorder: AudioRecord? = null
    private var recordStream: FileOutputStream? = null

    /**
     * Used as the playback source only in record mode when no new take exists.
     */
    private val voicemail by lazy { intent.getStringExtra("voicemail") }

    /**
     * String resource used as the title in playback mode; createPlaybackIntent sets it to voice
     * mail or call recording.
     */
    private val type by lazy { intent.getIntExtra("type", R.string.voice_mail) }

    /**
     * Direct buffer that the reader thread fills from the recorder, BUFFER_SIZE bytes at a time;
     * only that thread uses it.
     */
    private var audioBuffer: ByteBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE)

    /**
     * True when the intent carries no voiceRecording, which selects record mode; false selects
     * playback mode. It is evaluated once, so the mode stays fixed for the life of the activity.
     */
    private val recordingMissing by lazy {
        voiceRecording.isNullOrEmpty()
    }

    /**
     * Chooses what updateUi shows and what both buttons do; the reader thread changes it only
     * through runOnUiThread.
     */
    private var state = RecordingState.STOPPED

    /**
     * Set by finishRecording once a take has become a WAV file; it switches playback to
     * finalTempFile and allows onDoneClick to upload.
     */
    private var hasNewRecording = false
    /**
     * tempFile holds the raw PCM while recording, and finalTempFile holds the WAV copy built by
     * finishRecording; discardRecording deletes both.
     */
    private var tempFile: File? = null
    private var finalTempFile: File? = null

    private val voiceRecording by lazy { intent.getStringExtra("voiceRecording") }

    /**
     * Each icon object serves as a lazy initializer, so its drawable is loaded only when updateUi
     * first uses it.
     */
    private val stopIcon by lazy(StopIconProvider)

    private val recordIcon by lazy(RecordIconProvider)

    private val playIcon by lazy(PlayIconProvider)

    private val playStrokeIcon by lazy(PlayStrokeIconProvider)

    private val pauseIcon by lazy(PauseIconProvider)

    /**
     * Tells the base class whether this screen shows an existing recording, that is, whether it is
     * in playback mode.
     */
    override fun hasRecording(): Boolean {
        return !recordingMissing
    }

    override fun getLayoutResId(): Int {
        return R.layout.activity_voice_recording
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Binds to the view already supplied by innerView rather than inflating the layout again.
        binding = ActivityVoiceRecordingBinding.bind(innerView)

        // Record mode shows the greeting title; playback mode shows the type resource passed in
        // the intent.
        setTitle(if (recordingMissing) R.string.title_customize_voice_greeting else type)

        binding.playButton.setOnClickListener { onPlayClick(it) }
        binding.recordButton.setOnClickListener { onRecordClick(it) }
        binding.doneButton.setOnClickListener { onDoneClick(it) }

        binding.seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // The max is 0 until a range has been set, so the elapsed label follows the bar
                // only once it has a range.
                if (seekBar.max > 0) {
                    binding.elapsedText.text = formatTime(progress)
                }

                // A user drag moves the player only while it is playing; a drag while paused moves
                // the bar but not the playback position.
                if (fromUser) {
                    val player = player ?: return
                    if (player.isPlaying) {
                        player.seekTo(progress)
                    }
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {

            }

            override fun onStopTrackingTouch(seekBar: SeekBar?) {

            }
        })

        updateSeekBarTint()

        // The first call runs with state STOPPED and shows the record or play prompt that fits the
        // mode.
        updateUi()

        setFabIcon(R.drawable.ic_upload_24dp)
    }

    private fun updateSeekBarTint() {
        val colorKey = myNumber ?: defaultColorKey()
        binding.seekBar.thumb.colorFilter = PorterDuffColorFilter(
            ColorUtils.colorForKey(colorKey),
            PorterDuff.Mode.SRC_ATOP
        )
    }

    override fun onDestroy() {
        super.onDestroy()

        // Deletes any unfinished or unsent take and frees the recorder and player, so no temp
        // files or audio resources outlive the screen.
        discardRecording()
        releasePlayer()
    }

    /**
     * The record button has four roles, chosen by state and mode: start playback in playback mode,
     * start recording in record mode, stop recording, or stop playback.
     */
    private fun onRecordClick(view: View) {
        when (state) {
            RecordingState.STOPPED, RecordingState.RECORDED ->
                if (!recordingMissing) {
                    startPlayback()
                } else {
                    // The callback checks the grant itself before recording and otherwise shows
                    // why recording can't start.
                    requestPermission(
                        null,
                        Manifest.permission.RECORD_AUDIO,
                        {
                            if (ContextCompat.checkSelfPermission(
                                    this,
                                    Manifest.permission.RECORD_AUDIO
                                ) == PackageManager.PERMISSION_GRANTED
                            ) {
                                startRecording()
                            } else {
                                showErrorMessage(
                                    this,
                                    R.string.record_audio_permission_required_for_greeting,
                                    null
                                )
                            }
                        }
                    )
                }
            // This only frees the recorder; the state stays RECORDING until the reader loop ends
            // and posts finishRecording or onRecordingError.
            RecordingState.RECORDING -> stopRecording()
            RecordingState.PLAYING, RecordingState.PAUSED -> {
                releasePlayer()
                // The idle state depends on the mode: record mode returns to RECORDED so the take
                // can be replayed or sent, and playback mode returns to STOPPED.
                state = if (recordingMissing) RecordingState.RECORDED else RecordingState.STOPPED
                updateUi()
            }
        }
    }

    /**
     * Each step is null-guarded, so a call with nothing recorded only clears fields.
     */
    private fun discardRecording() {
        recorder?.stop()
        recorder?.release()
        recorder = null

        tempFile?.delete()
        tempFile = null

        finalTempFile?.delete()
        finalTempFile = null
    }

    /**
     * Tears down the player, the playback stream and the progress timer as a unit, so the timer
     * never reads a released player.
     */
    private fun releasePlayer() {
        player?.release()
        player = null

        playbackStream?.close()
        playbackStream = null

        stopProgressTimer()
    }

    private fun startRecording() {
        val activity = this
        // This is the smallest buffer the device accepts for 44100 Hz mono 16-bit input; it sizes
        // the recorder's internal buffer, not audioBuffer.
        val bufferSize = AudioRecord.getMinBufferSize(
            RECORDING_SAMPLE_RATE,
            CHANNEL_CONFIGURATION,
            AUDIO_ENCODING
        )
        recorder = AudioRecord(
            MediaRecorder.AudioSource.VOICE_COMMUNICATION,
            RECORDING_SAMPLE_RATE, CHANNEL_CONFIGURATION, AUDIO_ENCODING,
            bufferSize
        )


        val theRecorder = recorder!!
        // A failed construction leaves the recorder uninitialized instead of throwing, so the
        // state is checked before the recorder is used.
        if (theRecorder.state == AudioRecord.STATE_INITIALIZED) {
            if (!prepareRecordingFile()) {
                return
            }

            theRecorder.startRecording()

            // The loop runs off the UI thread because each blocking read waits for audio.
            Thread(Runnable { readAudioLoop(theRecorder, activity) }).start()

            // During recording the seek bar counts milliseconds, so 30 × 1000 = 30000 marks the
            // limit.
            binding.seekBar.max = MAXIMUM_RECORDING_DURATION * 1000
            binding.seekBar.progress = 0
            Timber.d("Max: %s", MAXIMUM_RECORDING_DURATION * 1000)

            state = RecordingState.RECORDING
            updateUi()
        } else {
            // An uninitialized recorder can't be stopped, so it is released here and not in onDestroy.
            theRecorder.release()
            recorder = null
            state = RecordingState.STOPPED
            updateUi()
        }
    }

    private fun stopRecording() {
        if (recorder != null) {
            recorder!!.stop()
            recorder!!.release()
            recorder = null
        }
    }

    /**
     * Creates a fresh raw file for the take after deleting the previous one; any failure discards
     * the whole take and returns false so that startRecording stops.
     */
    private fun prepareRecordingFile(): Boolean {
        try {
            tempFile?.delete()
            tempFile = null
            tempFile = File.createTempFile("tempRecording", "wav", cacheDir)
            recordStream = FileOutputStream(tempFile!!.path)
        } catch (ignore: Exception) {
            discardRecording()

            return false
        }

        return true
    }

    /**
     * Sets labels, icons and visibility for the current state. The final block hides play and done
     * in playback mode, where the record button alone plays and stops.
     */
    private fun updateUi() {
        when (state) {
            RecordingState.STOPPED -> {
                if (recordingMissing) {
                    binding.statusText.setText(R.string.press_record_to_start)
                    binding.recordButton.setImageDrawable(recordIcon)
                } else {
                    binding.statusText.setText(R.string.press_play_to_hear_recording)
                    binding.recordButton.setImageDrawable(playIcon)
                }

                binding.playButton.hide()
                binding.doneButton.hide()
                binding.seekBar.isEnabled = false
                binding.elapsedText.text = formatTime(0)
                binding.durationText.text = formatTime(0)
            }
            RecordingState.RECORDING -> {
                binding.statusText.setText(R.string.recording_in_progress)
                binding.recordButton.setImageDrawable(stopIcon)

                binding.playButton.hide()
                binding.doneButton.hide()
                binding.seekBar.isEnabled = false
                binding.elapsedText.text = formatTime(0)
                binding.durationText.text = formatTimeRange(MAXIMUM_RECORDING_DURATION, 0)
            }
            RecordingState.RECORDED -> {
                // hasNewRecording is checked first, so a finished take always gets the
                // new-recording message.
                if (hasNewRecording) {
                    binding.statusText.setText(R.string.recording_completed_new_message)
                } else if (recordingMissing) {
                    binding.statusText.setText(R.string.recording_completed_existing_message)
                } else {
                    binding.statusText.setText(R.string.press_play_to_hear_recording)
                }

                binding.recordButton.setImageDrawable(recordIcon)
                binding.playButton.setImageDrawable(playStrokeIcon)

                binding.playButton.show()
                binding.doneButton.show()
                binding.seekBar.isEnabled = false
                binding.elapsedText.text = formatTime(0)
                binding.durationText.text = formatTime(0)
            }
            // Time labels are not set here: startPlayback sets the duration label after this call,
            // and the seek bar listener keeps the elapsed label current.
            RecordingState.PLAYING -> {
                binding.statusText.setText(R.string.playing_in_progress)
                binding.recordButton.setImageDrawable(stopIcon)
                binding.playButton.setImageDrawable(pauseIcon)

                binding.playButton.show()
                binding.doneButton.hide()
                binding.seekBar.isEnabled = true
            }
            RecordingState.PAUSED -> {
                binding.statusText.setText(R.string.pause_in_progress)
                binding.recordButton.setImageDrawable(stopIcon)
                binding.playButton.setImageDrawable(playStrokeIcon)

                binding.playButton.show()
                binding.doneButton.show()
                binding.seekBar.isEnabled = true
            }
        }

        // Playback mode never shows the play or done buttons, whatever the branch above chose.
        if (!recordingMissing) {
            binding.playButton.hide()
            binding.doneButton.hide()
        }
    }

    private fun startPlayback() {
        try {
            // A resume skips source setup and reuses the paused player, which keeps its position.
            val isPausedPlayback = (state == RecordingState.PAUSED)

            val player =
                if (isPausedPlayback) this.player!! else MediaPlayer()

            if (!isPausedPlayback) {
                this.player = player

                // On natural completion this frees the player and stream, resets the bar and
                // returns to the idle state of the mode, the same steps the record button's stop
                // takes.
                player.setOnCompletionListener {
                    if (this@VoiceRecordingActivity.player != null) {
                        player.release()

                        binding.seekBar.progress = 0

                        this@VoiceRecordingActivity.player = null
                    }

                    if (playbackStream != null) {
                        try {
                            playbackStream!!.close()
                        } catch (ex: Exception) {

                        }

                        playbackStream = null
                    }

                    stopProgressTimer()

                    state =
                        if (recordingMissing) RecordingState.RECORDED else RecordingState.STOPPED

                    updateUi()
                }

                // Source order: the WAV file of a new take first, then the voicemail path in
                // record mode, otherwise the voiceRecording path.
                playbackStream = if (hasNewRecording) {
                    FileInputStream(finalTempFile)
                } else {
                    FileInputStream(
                        FileUtils.resolvePath(if (recordingMissing) voicemail else voiceRecording)
                    )
                }
                // The player reads through this descriptor, which is why playbackStream stays open
                // until the player is released.
                player.setDataSource(playbackStream!!.fd)
                // prepare runs synchronously, so the duration read below is already valid.
                player.prepare()

                binding.elapsedText.text = formatTime(0)
                binding.seekBar.progress = 0
            }

            // The duration in milliseconds becomes the bar's range, so the progress equals the
            // player position; for example, a 12.5 s file gives a max of 12500.
            val duration = player.duration
            binding.seekBar.max = duration

            player.start()

            // Start playback progress timer
            progressTimer = DelayedAction(Handler(), 0.2, true,
                Runnable {
                    if (player.isPlaying) {
                        if (player.currentPosition > 0) {
                            binding.seekBar.progress = player.currentPosition
                        }
                    } else {
                        // Not playing means paused or finished, so the timer cancels itself; a
                        // resume through startPlayback creates a new one.
                        stopProgressTimer()
                    }
                })
            progressTimer!!.start()

            state = RecordingState.PLAYING
            updateUi()

            // Set after updateUi because its PLAYING branch leaves the time labels alone.
            binding.durationText.text = formatTime(duration)
        } catch (ex: Exception) {
            // Any setup failure tears down the player, stream and timer together, returns to the
            // idle state of the current mode and says so.
            releasePlayer()
            state = if (recordingMissing) RecordingState.RECORDED else RecordingState.STOPPED
            updateUi()
            showErrorMessage(this, R.string.error_generic)
        }
    }

    /**
     * Wraps the raw PCM in source with a WAV header and writes the result to target; for example,
     * a 1 s take has 88200 data bytes, giving a RIFF size of 88236 and an 88244-byte file.
     */
    private fun copyWithWavHeader(source: String, target: String) {
        val buffer = ByteArray(65536)

        try {
            val inputStream = FileInputStream(source)
            val outputStream = FileOutputStream(target)

            // The header needs the data length before copying; finishRecording has already closed
            // the raw stream, so this length is final.
            val sizeInBytes = inputStream.channel.size()

            // Mono at 44100 Hz with 2 bytes per sample gives a byte rate of 88200; the extra 36 is
            // the header length after the RIFF size field, 44 − 8.
            writeWavHeader(
                outputStream, sizeInBytes, sizeInBytes + 36, RECORDING_SAMPLE_RATE.toLong(),
                1, 2 * RECORDING_SAMPLE_RATE * 1L
            )

            var bytesRead = inputStream.read(buffer)
            while (bytesRead != -1) {
                outputStream.write(buffer, 0, bytesRead)

                bytesRead = inputStream.read(buffer)
            }

            inputStream.close()
            outputStream.close()
        } catch (ex: FileNotFoundException) {
            ex.printStackTrace()
            // finishRecording discards a take whose WAV copy could not be built
            throw ex
        } catch (ex: IOException) {
            ex.printStackTrace()
            throw ex
        }
    }

    /**
     * Cancels and clears the timer, and does nothing when no timer is running.
     */
    private fun stopProgressTimer() {
        if (progressTimer != null) {
            progressTimer!!.cancel()
            progressTimer = null
        }
    }


    /**
     * Writes the 44-byte little-endian RIFF/WAVE header for 16-bit PCM, splitting each multi-byte
     * field low byte first with shifts of 8, 16 and 24; for example, a sample rate of 44100
     * (0xAC44) becomes 0x44, 0xAC, 0, 0.
     */
    @Throws(IOException::class)
    private fun writeWavHeader(
        stream: FileOutputStream,
        sizeInBytes: Long,
        sizeInBytesPlus36: Long,
        sampleRate: Long,
        channels: Int,
        byteRate: Long
    ) {
        val pcm = 1 // PCM
        val bitsPerSample = 16

        val header = byteArrayOf(
            'R'.toByte(), 'I'.toByte(), 'F'.toByte(), 'F'.toByte(),  // header chunk id
            (sizeInBytesPlus36 and 0xff).toByte(),
            ((sizeInBytesPlus36 shr 8) and 0xff).toByte(),
            ((sizeInBytesPlus36 shr 16) and 0xff).toByte(),
            ((sizeInBytesPlus36 shr 24) and 0xff).toByte(),  // chunk size
            'W'.toByte(), 'A'.toByte(), 'V'.toByte(), 'E'.toByte(),  // file format (WAVE)
            'f'.toByte(), 'm'.toByte(), 't'.toByte(), ' '.toByte(),  // sub-chunk 1 id
            16, 0, 0, 0,  // sub-chunk 1 size (constant): 16 means PCM format
            pcm.toByte(), 0,  // PCM format
            channels.toByte(), 0,  // channels
            (sampleRate and 0xff).toByte(), ((sampleRate shr 8) and 0xff).toByte(),
            ((sampleRate shr 16) and 0xff).toByte(), ((sampleRate shr 24) and 0xff).toByte(),  // sampling frequency
            (byteRate and 0xff).toByte(), ((byteRate shr 8) and 0xff).toByte(),
            ((byteRate shr 16) and 0xff).toByte(), ((byteRate shr 24) and 0xff).toByte(),  // byte per second
            2, 0,  // block align: 2 bytes per frame for mono 16-bit
            bitsPerSample.toByte(), 0,  // bits per sample
            'd'.toByte(), 'a'.toByte(), 't'.toByte(), 'a'.toByte(),  // sub-chunk 2 id
            (sizeInBytes and 0xff).toByte(), ((sizeInBytes shr 8) and 0xff).toByte(),
            ((sizeInBytes shr 16) and 0xff).toByte(), ((sizeInBytes shr 24) and 0xff).toByte()
        )


        stream.write(header, 0, header.size)
    }

    /**
     * Shared by both modes: record mode runs from STOPPED through RECORDING to RECORDED, then
     * moves between RECORDED, PLAYING and PAUSED; playback mode moves between STOPPED, PLAYING and
     * PAUSED.
     */
    private enum class RecordingState {
        STOPPED,
        RECORDING,
        RECORDED,
        PLAYING,
        PAUSED,
    }

    companion object {
        /**
         * Record-mode intent: it sets no voiceRecording, so recordingMissing is true, and the
         * number picks the tint and the upload target.
         */
        fun createIntent(packageContext: Context, myNumber: String, theme: Int): Intent {
            return Intent(packageContext, VoiceRecordingActivity::class.java).apply {
                putExtra("myNumber", myNumber)
                putExtra("theme", theme)
            }
        }

        /**
         * Playback-mode intent: the file path becomes voiceRecording, and the title follows
         * isVoicemail.
         */
        fun createPlaybackIntent(packageContext: Context, isVoicemail: Boolean, fileString: String): Intent {
            return Intent(packageContext, VoiceRecordingActivity::class.java).apply {
                putExtra(
                    "type",
                    if (isVoicemail) R.string.voice_mail else R.string.call_recording
                )
                putExtra("voiceRecording", fileString)
            }
        }

        private const val RECORDING_SAMPLE_RATE: Int = 44100

        /**
         * In seconds; updateRecordingProgress stops the recorder once elapsed time passes 30000
         * ms.
         */
        private const val MAXIMUM_RECORDING_DURATION = 30 // 30 seconds

        /**
         * Bytes per read: 8192 bytes is 4096 samples, about 93 ms of 44100 Hz mono 16-bit audio.
         */
        private const val BUFFER_SIZE = 8192 // In bytes
        private const val CHANNEL_CONFIGURATION = AudioFormat.CHANNEL_IN_MONO
        private const val AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT


        /**
         * Runs on the thread started by startRecording, appends each read to recordStream and
         * posts progress to the UI thread about every 200 ms of audio. However the loop ends, it
         * then posts finishRecording; a read failure posts onRecordingError before that.
         */
        private fun readAudioLoop(
            theRecorder: AudioRecord,
            activity: VoiceRecordingActivity
        ) {
            var totalAudioLength: Long = 0
            var nextStartingPoint: Long = 0
            // Bytes per progress update: 44100 × 2 × 0.2 = 17640, which is 200 ms of audio.
            var stepSize = (RECORDING_SAMPLE_RATE * 2 *
                    0.2).toLong()

            var audioRead: Int
            while (true) {
                try {
                    audioRead = theRecorder.read(activity.audioBuffer, BUFFER_SIZE)
                    // A count of zero or less, which includes the recorder's negative error codes,
                    // ends the loop.
                    if (audioRead <= 0) {
                        break
                    }

                    totalAudioLength += audioRead.toLong()

                    // Converts bytes to milliseconds: for example, 88200 bytes × 1000 / 44100 / 2
                    // = 1000 ms.
                    val totalRecordDuration = (totalAudioLength * 1000) /
                            RECORDING_SAMPLE_RATE / 2
                    // Throttles UI posts; for example, 18000 bytes read since the last post is
                    // more than 17640, so a new update is sent.
                    if (totalAudioLength - nextStartingPoint > stepSize) {
                        nextStartingPoint = totalAudioLength

                        activity.runOnUiThread {
                            updateRecordingProgress(activity, totalRecordDuration)
                        }
                    }
                } catch (ex: Exception) {
                    activity.runOnUiThread { onRecordingError(activity) }

                    break
                }

                try {
                    // Writes only the bytes just read, so a short final read adds no stale buffer
                    // data. A direct buffer has no array() outside ART, so the bytes are read from a view.
                    activity.recordStream!!.channel.write(activity.audioBuffer.duplicate().apply { position(0); limit(audioRead) })
                } catch (ex: Exception) {
                    // A failed write ends the loop just as the end of input does, and
                    // finishRecording then builds the WAV from whatever was written.
                    break
                }
            }

            activity.runOnUiThread { finishRecording(activity) }
        }

        /**
         * On a read failure this drops the take and returns to idle; the finishRecording posted
         * after it then finds no temp file and resets again.
         */
        private fun onRecordingError(activity: VoiceRecordingActivity) {
            activity.state = RecordingState.STOPPED
            activity.discardRecording()
            activity.updateUi()
        }

        /**
         * Finalizes a take on the UI thread: it closes the raw stream, rebuilds finalTempFile as a
         * WAV, deletes the raw file and moves to RECORDED. Any failure discards the take and
         * returns to STOPPED.
         */
        private fun finishRecording(activity: VoiceRecordingActivity) {
            try {
                // Close the stream
                activity.recordStream!!.close()
            } catch (ex: IOException) {
                activity.discardRecording()

                activity.state = RecordingState.STOPPED
                activity.updateUi()

                return
            }

            try {
                // Only one WAV take is kept, so the previous one is deleted first.
                if (activity.finalTempFile != null) {
                    activity.finalTempFile!!.delete()
                    activity.finalTempFile = null
                }

                if (activity.tempFile != null) {
                    activity.finalTempFile =
                        File.createTempFile("tempRecording", "wav", activity.cacheDir)

                    activity.copyWithWavHeader(
                        activity.tempFile!!.absolutePath,
                        activity.finalTempFile!!.absolutePath
                    )
                } else {
                    // A missing raw file, for example after onRecordingError, takes the same
                    // discard path as a failed copy.
                    throw IOException()
                }
            } catch (ex: IOException) {
                activity.discardRecording()

                activity.state = RecordingState.STOPPED
                activity.updateUi()

                return
            }

            activity.tempFile!!.delete()
            activity.tempFile = null

            // Marks the take for playback from finalTempFile and for upload in onDoneClick.
            activity.hasNewRecording = true

            activity.state = RecordingState.RECORDED

            activity.updateUi()
        }

        /**
         * Saves the voiceRecording path through FileUtils.saveToDownloads under a name built from
         * the current time; with scoped storage no permission is requested, and otherwise the save
         * runs only once WRITE_EXTERNAL_STORAGE is granted.
         */
        private fun saveToDevice(activity: VoiceRecordingActivity) {
            val onPermissionGranted = {
                val fileName =
                    "File_" + formatTimestamp(System.currentTimeMillis())

                val data = activity.voiceRecording
                if (data == null) {
                    // With no recording path in the intent, there is nothing to save.
                    showErrorMessage(activity, R.string.error_generic)
                } else {
                    val saveResult = FileUtils.saveToDownloads(
                        activity,
                        fileName, data
                    )

                    if (isErrorPath(saveResult)) {
                        showSavedPath(activity, saveResult, null)
                    } else {
                        Toast.makeText(activity, R.string.file_saved, Toast.LENGTH_SHORT).show()
                    }
                }
            }

            if (BuildUtils.isScopedStorage()) {
                onPermissionGranted()
            } else {
                activity.requestPermission(
                    null,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    {
                        if ((activity.checkCallingOrSelfPermission(
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                            )
                                    == PackageManager.PERMISSION_GRANTED)
                        ) {
                            onPermissionGranted()
                        }
                    })
            }
        }

        /**
         * Progress is in milliseconds, matching the 30000 max set by startRecording; once elapsed
         * time passes that limit, the recorder is stopped.
         */
        private fun updateRecordingProgress(activity: VoiceRecordingActivity, totalRecordDuration: Long) {
            activity.binding.seekBar.progress = totalRecordDuration.toInt()
            if (totalRecordDuration > 1000L * MAXIMUM_RECORDING_DURATION) {
                activity.stopRecording()
            }
        }


    }

    /**
     * Finishes at once unless a new take exists and a number is known. Otherwise it uploads the
     * WAV, then registers it, and finishes with a result code that shows which step succeeded.
     */
    private fun onDoneClick(view: View) {
        val number = myNumber

        if (!hasNewRecording || number == null || number.isEmpty()) {
            finish()

            return
        }

        // Progress stays visible across both network steps, and each final callback hides it.
        showProgress(true)

        ErrorHandler.getInstance().uploadVoicemail(
            this, number, finalTempFile, "audio/wav",
            { _ ->
                ErrorHandler.getInstance().registerVoicemail(
                    this, { _ ->
                        hideProgress()

                        setResult(Activity.RESULT_OK)

                        finish()
                    },
                    { _ ->
                        // Custom result code: uploaded, but the voicemail could not be registered
                        setResult(21013)

                        hideProgress()

                        finish()
                    }
                )
            },
            { _ ->
                hideProgress()

                // On upload failure the screen stays open and the take is kept, so Done can be
                // pressed again.
                showErrorMessage(this, R.string.error_uploading_voicemail, null)
            }
        )
    }

    /**
     * Starts or resumes playback in RECORDED and PAUSED and pauses in PLAYING; in the other states
     * the button is hidden and the click is ignored.
     */
    private fun onPlayClick(view: View) {
        when (state) {
            RecordingState.RECORDED, RecordingState.PAUSED -> startPlayback()
            RecordingState.PLAYING -> {
                // Pauses only a player that is actually playing, so a click just after completion
                // does nothing.
                if (player != null && player!!.isPlaying) {
                    player!!.pause()

                    state = RecordingState.PAUSED

                    updateUi()
                }
            }
            else -> {
            }
        }
    }
}
