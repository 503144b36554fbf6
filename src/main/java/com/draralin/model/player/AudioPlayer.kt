package com.draralin.model.player

import android.net.Uri

/**
 * Playing the audio coming from the given [uri].
 */
interface AudioPlayer {
    /**
     * Null until play is called, and again after release.
     */
    val uri: Uri?

    /** Play content at the given uri */
    fun play(uri: Uri, errorListener: ErrorListener?)
    fun setProgressListener(progressListener: ProgressListener)
    fun pause()
    fun resume()
    fun stop()
    fun release()

    val isPlaying: Boolean
    val isPaused: Boolean
    val position: Long

    /**
     * Receives progress ticks while playing and one completion call when playback ends.
     */
    interface ProgressListener {
        fun onProgress(progress: Float)
        fun onCompletion()
    }

    interface ErrorListener {
        fun onError(errorType: ErrorType)
    }

    enum class ErrorType {
        UNKNOWN_ERROR, NETWORK_ERROR
    }
}
