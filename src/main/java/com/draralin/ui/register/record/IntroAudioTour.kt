/*
 * Wraps a TourGuide that points at the recording button, with a tooltip above it and a red pointer
 * below. show starts the tour on a given view and marks it started. cleanUp removes the tour only
 * if it was started, so repeated or early calls do nothing.
 */
package com.draralin.ui.register.record

import android.app.Activity
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View

import com.draralin.R
import com.draralin.analytics.AnalyticsManager

import tourguide.tourguide.Overlay
import tourguide.tourguide.TourGuide

class IntroAudioTour(private val activity: Activity, private val analyticsManager: AnalyticsManager) {
    private var tourStarted: Boolean = false

    /**
     * The overlay ignores taps on itself through an empty listener but lets clicks through the
     * hole over the highlighted view.
     */
    private val tourGuide: TourGuide = TourGuide.init(activity)
            .setToolTip(tourguide.tourguide.ToolTip()
                    .setTitle(getString(R.string.intro_audio_step1_title))
                    .setDescription(getString(R.string.intro_audio_step1))
                    .setGravity(Gravity.TOP))
            .setOverlay(Overlay()
                    .disableClickThroughHole(false)
                    .disableClick(true)
                    .setOnClickListener(View.OnClickListener { }))
            .setPointer(tourguide.tourguide.Pointer()
                    .setColor(ContextCompat.getColor(activity, R.color.Red))
                    .setGravity(Gravity.BOTTOM))

    private fun getString(id: Int): String {
        return activity.getString(id)
    }

    /**
     * Synchronized, so concurrent calls tear the tour down at most once.
     */
    @Synchronized
    fun cleanUp() {
        if (tourStarted) {
            tourStarted = false
            tourGuide.cleanUp()
        }
    }

    fun show(recordBtn: View) {
        // Set before playOn so that a later cleanUp knows to remove the overlay.
        tourStarted = true
        tourGuide.playOn(recordBtn)
    }

}
