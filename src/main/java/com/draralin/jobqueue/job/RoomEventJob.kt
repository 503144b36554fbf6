/*
 * Handles a batch of room updates in one network job. Updates without a payload contribute their
 * own id, and those with one go through extractRoomIds. The gathered ids are fetched in one
 * retried blocking request, and the returned users are stored. The job then records the last
 * update's timestamp and hands every touched id to cleanResourcesAfterUpdateRooms. No
 * single-instance id is set, so every batch is queued on its own.
 */
package com.draralin.jobqueue.job

import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.google.firebase.perf.FirebasePerformance
import com.draralin.DraralinApplication
import com.draralin.api.json.room.event.RoomUpdate
import com.draralin.api.retry.compose
import com.draralin.api.room.RoomRepository
import com.draralin.model.PreferenceStore
import timber.log.Timber
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class RoomEventJob(private val roomUpdates: Collection<RoomUpdate>) : JobBase(Params(Priority.HIGH.priority).requireNetwork()) {

    @Transient
    @Inject
    internal lateinit var roomManager: RoomRepository
    @Transient
    @Inject
    internal lateinit var sharedPreference: PreferenceStore
    @Transient
    @Inject
    internal lateinit var jobManager: UpdateHandler

    public override fun onRun() {
        val trace = FirebasePerformance.startTrace("Room Event Job")
        DraralinApplication.appComponent.inject(this)
        try {

            Timber.d("Room Event Count:" + roomUpdates.size)
            // The timestamp comes from the last element in iteration order, not from the largest
            // timestamp. An empty collection makes last() throw, and that exception is caught
            // below and rethrown like any other failure.
            val lastTimestamp = roomUpdates.last().timestamp
            val requestIds = ArrayList<String>()
            val fullRoomUpdates = ArrayList<RoomUpdate>()
            for (roomUpdate in roomUpdates) {
                if (roomUpdate.payload == null) {
                    requestIds.add(roomUpdate.id)
                }
                else {
                    fullRoomUpdates.add(roomUpdate)
                }
            }

            if (fullRoomUpdates.isNotEmpty()) {
                requestIds.addAll(roomManager.extractRoomIds(fullRoomUpdates))
            }

            // With no ids the network call is skipped, but the timestamp and cleanup below still
            // run.
            if (requestIds.isNotEmpty()) {
                val response = roomManager.fetchRoomUsers(requestIds).compose(100, TimeUnit.MILLISECONDS, 1000, 50, 60000L).blockingFirst()
                roomManager.saveRoomUserList(response)
            }

            sharedPreference.setRoomLastEventTime(lastTimestamp)

            // The set drops duplicates. For example, take payload-less update a and update b with
            // a payload, and suppose extractRoomIds returned c. Then requestIds is [a, c] and the
            // cleanup gets {b, a, c}.
            val ids = fullRoomUpdates.map { it.id }.toMutableSet()
            ids.addAll(requestIds)
            jobManager.cleanResourcesAfterUpdateRooms(ids)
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
        return javaClass.simpleName + ":" + roomUpdates.map { it.id }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RoomEventJob) return false
        if (roomUpdates != other.roomUpdates) return false
        return true
    }

    override fun hashCode(): Int {
        return roomUpdates?.hashCode() ?: 0
    }
}
