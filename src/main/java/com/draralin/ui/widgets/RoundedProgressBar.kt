/*
 * Wraps a progress bar with a text label and a play/pause button. The setters forward colors,
 * rounding and progress to the inner bar. A tap on the container flips the playing flag, swaps the
 * icon and reports the new state. showPlayIcon and showPauseIcon are the only writers of the flag
 * and can be called directly to sync the icon without notifying the listener.
 */
package com.draralin.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import com.draralin.R
import kotlinx.android.synthetic.main.widget_rounded_progress_bar.view.*

class RoundedProgressBar : FrameLayout {

    // True exactly while the pause icon is shown.
    private var playing: Boolean = false

    private var checkListener: ((Boolean) -> Unit)? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    init {
        setupViews()
    }

    private fun setupViews() {
        LayoutInflater.from(context).inflate(R.layout.widget_rounded_progress_bar, this, true)

        // Example: with playing false, a tap calls showPauseIcon, so the listener receives true.
        // Taps while the view is disabled change nothing and notify no one.
        container.setOnClickListener {
            if (!isEnabled) { return@setOnClickListener }

            if (playing) {
                showPlayIcon()
            } else {
                showPauseIcon()
            }
            checkListener?.invoke(playing)
        }
    }

    fun setProgressBackgroundColor(color: Int) {

        backgroundPlayerProgressBar.setBackgroundPaintColor(color)
    }

    fun setProgressColor(color: Int) {

        backgroundPlayerProgressBar.setProgressPaintColor(color)
    }

    fun setRound(round: Int) {

        backgroundPlayerProgressBar.setRound(round)
    }

    fun setProgressText(progress: String) {

        progressText.text = progress
    }

    fun setProgress(progress: Float) {

        backgroundPlayerProgressBar.setProgress(progress)
    }

    fun setOnCheckListener(listener: (Boolean) -> Unit) {
        checkListener = listener
    }

    fun showPlayIcon() {
        playing = false
        actionIcon.setImageResource(R.drawable.ic_play_arrow_white_18dp)
    }

    fun showPauseIcon() {
        playing = true
        actionIcon.setImageResource(R.drawable.ic_pause_white_18dp)
    }

}
