/*
 * Reports a room's local read time to the server, then updates the stored message range using both
 * that time and the server's readByMeAt. Jobs for one room share a single-instance id even when
 * their messageId or time differ, while equals and hashCode compare roomId, messageId and time.
 * Failures take the common path: they are unwrapped, rethrown and judged by buildRetryConstraint,
 * for up to 120 runs.
 */
package com.draralin.jobqueue.job

import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.google.firebase.perf.FirebasePerformance
import com.draralin.DraralinApplication
import com.draralin.api.message.MessageDao
import com.draralin.api.retry.compose
import com.draralin.api.room.RoomRepository
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class UpdateReadMessageTimeJob(val roomId: String, val messageId: String, val time: Long) : JobBase(Params(Priority.LOW.priority).requireNetwork().singleInstanceBy("read_message_" + roomId)) {

    @Transient
    @Inject
    internal lateinit var roomManager: RoomRepository
    @Transient
    @Inject
    internal lateinit var messageManager: MessageDao

    public override fun onRun() {
        val trace = FirebasePerformance.startTrace("Read Message Job")
        DraralinApplication.appComponent.inject(this)
        try {
            // Sends the local read time for the room.
            val readRoomResponse = roomManager.updateLastReadMessage(roomId, time).compose(100, TimeUnit.MILLISECONDS, 1000, 50, 60000L).blockingFirst()
            // Receives the local time and the server's time together; the server's time is read
            // from the response only after the request succeeds.
            messageManager.updateMessageRange(roomId, time, readRoomResponse.readByMeAt)
        }
        catch (e: Exception) {
            val cause = unwrapCause(e)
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
        return javaClass.simpleName + ":" + roomId + ":" + messageId
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is UpdateReadMessageTimeJob) return false
        if (roomId != other.roomId) return false
        if (messageId != other.messageId) return false
        if (time != other.time) return false
        return true
    }

    override fun hashCode(): Int {
        // Combines the three fields that equals compares using the standard multiplier of 31, so
        // equal jobs produce equal hashes.
        var result = roomId.hashCode()
        result = 31 * result + messageId.hashCode()
        result = 31 * result + time.hashCode()
        return result
    }

}
