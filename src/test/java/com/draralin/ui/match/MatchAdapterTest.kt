/*
 * Checks how MatchAdapter.MatchViewHolder.setCountdown styles one inflated inbox row for four
 * remaining times, with no adapter or list involved. The test reads the prefix text colour and the
 * row's visibility directly. It reads whether the hour and second fields are shown through
 * reflection on the CountdownView's private configuration object. Each setCountdown call restyles
 * the same holder, so every assertion sees only the state left by the call just before it.
 */
package com.draralin.ui.match

import android.app.Application
import android.graphics.Color
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import cn.iwgang.countdownview.CountdownView
import com.draralin.R
import com.facebook.drawee.backends.pipeline.Fresco
import com.facebook.soloader.SoLoader
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/**
 * The inbox countdown: white with hours past an hour, minutes and seconds below it, red in the last
 * five minutes, hidden once the match has expired.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MatchAdapterTest {

    @Test
    fun countdownColourAndFormatFollowTheTimeLeft() {
        val app = RuntimeEnvironment.getApplication()
        // SoLoader's test mode lets Fresco.initialize run in the JVM without loading native
        // libraries; both must run before the row layout is inflated.
        SoLoader.setInTestMode()
        Fresco.initialize(app)
        // The ContextThemeWrapper gives the inflater AppTheme so themed attributes in item_match
        // resolve; a null parent with attachToRoot false returns the row view itself.
        val holder = MatchAdapter.MatchViewHolder(LayoutInflater.from(ContextThemeWrapper(app, R.style.AppTheme)).inflate(R.layout.item_match, null, false))
        val prefix = holder.itemView.findViewById<TextView>(R.id.countdownPrefix)
        val countdown = holder.itemView.findViewById<CountdownView>(R.id.countdown)
        // mCountdown is a private field of CountdownView holding its display configuration; making
        // it accessible lets shows() read the flags the library sets.
        val config = CountdownView::class.java.getDeclaredField("mCountdown").apply { isAccessible = true }
        // Reads a public boolean flag such as isShowHour afresh on each call, so it reflects the
        // last setCountdown.
        fun shows(part: String) = config.get(countdown).let { it.javaClass.getField(part).apply { isAccessible = true }.getBoolean(it) }

        // 3,600,001 ms is one hour plus 1 ms, so the hour is shown and seconds are dropped.
        holder.setCountdown(3600001L)
        assertEquals(Color.WHITE, prefix.currentTextColor)
        assertEquals(true to false, shows("isShowHour") to shows("isShowSecond"))

        // Exactly 3,600,000 ms is not past an hour, so the format switches to minutes and seconds;
        // the boundary is strict.
        holder.setCountdown(3600000L)
        assertEquals(Color.WHITE, prefix.currentTextColor)
        assertEquals(false to true, shows("isShowHour") to shows("isShowSecond"))

        // 300,000 ms is exactly five minutes and already turns the prefix red, while the countdown
        // stays visible.
        holder.setCountdown(300000L)
        assertEquals(Color.RED, prefix.currentTextColor)
        assertEquals(View.VISIBLE, countdown.visibility)

        // A negative time means expired; both views become INVISIBLE rather than GONE, so they
        // keep their space in the row.
        holder.setCountdown(-1L)
        assertEquals(View.INVISIBLE, countdown.visibility)
        assertEquals(View.INVISIBLE, prefix.visibility)
    }
}
