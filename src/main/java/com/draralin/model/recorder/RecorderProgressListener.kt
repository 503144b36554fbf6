package com.draralin.model.recorder

/**
 * Called on the main thread while recording: the amplitude about every 100 ms, the elapsed whole
 * seconds each time they change.
 */
interface RecorderProgressListener {
    fun onAmplitudeChanged(amplitude: Int)
    /**
     * elapsed is whole seconds, truncated: 2.9 s reports 2.
     */
    fun onElapsedTimeChanged(elapsed: Int)
}
