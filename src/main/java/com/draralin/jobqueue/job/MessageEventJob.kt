/*
 * Handles one message update as a network-bound job. Each run injects its services, fetches the
 * users of the update's message through a retried blocking request and stores them. Only then does
 * it record the update's timestamp as the last message event time. Any exception goes through
 * unwrapCause and is rethrown, so the queue asks shouldReRunOnThrowable, which defers to
 * buildRetryConstraint, for up to 120 runs.
 */
package com.draralin.jobqueue.job

import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.google.firebase.perf.FirebasePerformance
import com.draralin.DraralinApplication
import com.draralin.api.json.message.event.MessageUpdate
import com.draralin.api.message.MessageDao
import com.draralin.api.retry.compose
import com.draralin.model.PreferenceStore
import java.util.concurrent.TimeUnit
import javax.inject.Inject

/**
 * Queues a high-priority, network-bound job for one message update. The single id passed through
 * `singleInstanceBy(...)` derives from the update id, so jobs for the same update share it.
 */
class MessageEventJob(private val messageUpdate: MessageUpdate) : JobBase(Params(Priority.HIGH.priority).requireNetwork().singleInstanceBy("message_event_" + messageUpdate.id)) {

    @Transient
    @Inject
    internal lateinit var messageManager: MessageDao
    @Transient
    @Inject
    internal lateinit var sharedPreference: PreferenceStore

    public override fun onRun() {
        val trace = FirebasePerformance.startTrace("Message Event Job")
        // The injected fields are @Transient, so they are not kept when the job is persisted.
        // Injection therefore runs at the start of every run, before any field is read.
        DraralinApplication.appComponent.inject(this)
        try {
            // Blocks until the retried request yields a response.
            val response = messageManager.fetchMessageUsers(messageUpdate.id).compose(100, TimeUnit.MILLISECONDS, 1000, 50, 60000L).blockingFirst()
            messageManager.saveMessageUserList(response)

            // This line is reached only after the save succeeds, so a failed fetch or save leaves
            // the stored event time unchanged.
            sharedPreference.setMessageLastEventTime(messageUpdate.timestamp)
        }
        catch (e: Exception) {
            val cause = unwrapCause(e)
            // The trace is stopped on both exit paths, so a failing run still ends its trace
            // before the cause is rethrown.
            trace.stop()
            throw cause
        }
        trace.stop()

    }

    override fun getRetryLimit(): Int {
        return 120
    }

    override fun shouldReRunOnThrowable(throwable: Throwable, runCount: Int, maxRunCount: Int): RetryConstraint {
        return buildRetryConstraint(throwable, runCount, maxRunCount)
    }

    override fun toString(): String {
        return javaClass.simpleName + ":" + messageUpdate.id
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is MessageEventJob) return false
        if (messageUpdate != other.messageUpdate) return false
        return true
    }

    override fun hashCode(): Int {
        return messageUpdate?.hashCode() ?: 0
    }
}
