/*
 * Hosts the match-recording screen. On create it injects dependencies and sets up the toolbar,
 * then adds an audio recorder fragment that asks for confirmation before sending and registers
 * itself as that recorder's listener. It then asks the presenter for a tip. When a recording
 * finishes, it hands the file to the presenter to create the match and logs a "Record match"
 * analytics event. Each cancellation raises a counter that later events report, and the shown
 * tip's index is kept in the hint view's tag so both analytics paths can report it.
 */
package com.draralin.ui.match.story.create

import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.MenuItem
import android.widget.TextView
import com.google.firebase.perf.metrics.AppStartTrace
import com.draralin.R
import com.draralin.R as ViewIds
import com.draralin.DraralinApplication
import com.draralin.analytics.AnalyticsManager
import com.draralin.mvp.BaseMvpActivity
import com.draralin.ui.audio.AudioRecorderFragment
import java.io.File
import javax.inject.Inject

class CreateMatchActivity : BaseMvpActivity<CreateMatchView, CreateMatchPresenter>(), AudioRecorderFragment.RecorderStatusListener, CreateMatchView {

    @Inject
    lateinit var analyticsManager: AnalyticsManager

    /**
     * Counts cancelled recordings on this screen; it is raised only in onCancelled, sent as
     * "attempts" and never reset here.
     */
    private var attemptCount = 0

    override fun createPresenter(): CreateMatchPresenter = CreateMatchPresenter(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        AppStartTrace.setLauncherActivityOnCreateTime("com.draralin.ui.match.story.create.CreateMatchActivity")

        super.onCreate(savedInstanceState)

        // Fills analyticsManager, which the recorder callbacks below read, so it has to happen
        // before any recording can finish.
        DraralinApplication.appComponent.inject(this)

        setupToolbar()
        val recorder = AudioRecorderFragment.create(confirmBeforeSend = true)
        supportFragmentManager.beginTransaction()
                .add(R.id.container, recorder)
                .commit()
        recorder.setRecorderStatusListener(this)
        // The presenter answers through showTip, which writes the hint text and tag that both
        // analytics events later read.
        presenter.showTips()
    }

    private fun setupToolbar() {
        val toolbar = findViewById<Toolbar>(ViewIds.id.toolbar)
        setSupportActionBar(toolbar)
        setTitle(R.string.create_match)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item!!.itemId) {
            // Up navigation closes the screen, and the call still falls through to super.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The confirmation fields are added only when sendConfirm is non-null. For example, true with
     * durationBeforeRetry 2.5 adds send_confirm_retry=true and record_duration_before_retry=2.5,
     * while false adds only send_confirm_retry=false.
     */
    override fun onRecordingFinished(audio: File, duration: Float, sendConfirm: Boolean?, durationBeforeRetry: Float?) {
        presenter.createMatch(audio, duration)

        val lastTip = findViewById<TextView>(ViewIds.id.hint)

        val properties = hashMapOf<String, Any>(
                Pair("record_duration", duration),
                Pair("attempts", attemptCount),
                Pair("tip", lastTip.tag)
        )
        if (sendConfirm != null) {
            properties.put("send_confirm_retry", sendConfirm)
            if (sendConfirm) {
                properties.put("record_duration_before_retry", durationBeforeRetry!!)
            }
        }
        analyticsManager.track("Record match", properties)
    }

    override fun onCancelled() {
        attemptCount += 1
    }

    /**
     * Logs the same event name as a finished recording, but with record_duration 0 and no
     * confirmation fields.
     */
    override fun onSendRequested() {
        val lastTip = findViewById<TextView>(ViewIds.id.hint)

        val properties = hashMapOf<String, Any>(
                Pair("record_duration", 0),
                Pair("attempts", attemptCount),
                Pair("tip", lastTip.tag)
        )
        analyticsManager.track("Record match", properties)
    }

    /**
     * Shows the tip and stores its index i in the hint view's tag, so later events report it under
     * "tip".
     */
    override fun showTip(text: String, i: Int) {
        val tv = findViewById<TextView>(ViewIds.id.hint)
        tv.text = text

        // The tag keeps the tip index so it can be reported with the recording
        val hint = findViewById<TextView>(ViewIds.id.hint)
        hint.tag = i
    }

    override fun getLayoutId(): Int = R.layout.activity_create_match

    override fun onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime("com.draralin.ui.match.story.create.CreateMatchActivity")
        super.onResume()
    }

    override fun onStart() {
        AppStartTrace.setLauncherActivityOnStartTime("com.draralin.ui.match.story.create.CreateMatchActivity")
        super.onStart()
    }
}
