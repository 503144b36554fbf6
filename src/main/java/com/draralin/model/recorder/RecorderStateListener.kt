package com.draralin.model.recorder

/**
 * Held by the recorder for its owner; the owner reads the state through [AudioRecorder.isRecording]
 * and [AudioRecorder.duration].
 */
interface RecorderStateListener
