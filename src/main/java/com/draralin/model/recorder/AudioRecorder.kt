package com.draralin.model.recorder

import android.media.MediaRecorder
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import timber.log.Timber

/**
 * Records the microphone as AAC in an MPEG-4 file through [MediaRecorder]. prepare, start, stop
 * is one recording; stop may come from any thread and does nothing when idle.
 */
class AudioRecorder {

    private val handler = Handler(Looper.getMainLooper())
    private var recorder: MediaRecorder? = null
    private var startedAt = 0L
    private var stoppedAt = 0L
    private var lastElapsed = -1

    var progressListener: RecorderProgressListener? = null
    var stateListener: RecorderStateListener? = null

    @Volatile
    var isRecording = false
        private set

    /**
     * Seconds recorded: up to now while recording, else up to the last stop.
     */
    val duration: Float
        get() = ((if (isRecording) SystemClock.elapsedRealtime() else stoppedAt) - startedAt) / 1000f

    /**
     * Sets the recorder up to write to path; false when the device refuses.
     */
    @Synchronized
    fun prepare(path: String): Boolean {
        // Releases any earlier recorder first, so calling prepare twice leaves only the newest
        // one.
        release()
        return try {
            recorder = MediaRecorder().apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setOutputFile(path)
                prepare()
            }
            true
        } catch (e: Exception) {
            Timber.e(e, "Prepare recorder error - path:%s", path)
            // The half-built recorder is dropped, so a following start() returns false.
            release()
            false
        }
    }

    @Synchronized
    fun start(): Boolean {
        val mediaRecorder = recorder ?: return false
        return try {
            // Timing and isRecording change only after start() succeeds; a throw leaves
            // isRecording false.
            mediaRecorder.start()
            startedAt = SystemClock.elapsedRealtime()
            lastElapsed = -1
            isRecording = true
            handler.post(ticker)
            true
        } catch (e: Exception) {
            Timber.e(e, "Start recorder error")
            release()
            false
        }
    }

    @Synchronized
    fun stop() {
        if (isRecording) {
            isRecording = false
            stoppedAt = SystemClock.elapsedRealtime()
            handler.removeCallbacks(ticker)
            try {
                recorder?.stop()
            } catch (e: RuntimeException) {
                // MediaRecorder throws when stopped before any audio was written
                Timber.w(e, "Stop recorder error")
            }
        }
        // Runs even when idle, so stop after a prepare without start still frees the recorder;
        // start() then returns false until prepared again.
        release()
    }

    private fun release() {
        recorder?.release()
        recorder = null
    }

    private val ticker = object : Runnable {
        override fun run() {
            val amplitude = synchronized(this@AudioRecorder) {
                // Checked under the lock, so a tick already queued when stop() removed callbacks
                // ends here instead of reposting itself.
                if (!isRecording) return
                recorder?.maxAmplitude ?: 0
            }
            // Listeners run outside the lock, so a slow listener does not hold up stop() on
            // another thread.
            progressListener?.onAmplitudeChanged(amplitude)
            val elapsed = duration.toInt()
            if (elapsed != lastElapsed) {
                lastElapsed = elapsed
                progressListener?.onElapsedTimeChanged(elapsed)
            }
            handler.postDelayed(this, 100)
        }
    }
}
