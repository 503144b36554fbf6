/*
 * Hides one-to-one rooms and marks related matches read for a given set of room ids, as a
 * network-requiring job queued with others in its group. onRun injects the dependencies first,
 * loads the rooms, and collects the other member of each one-to-one room where this user's role is
 * Member. For rooms created by a match, it marks that partner's matches read. It then passes all
 * partners to the room repository and stamps a message range on each id that call returns. The
 * performance trace is stopped in a finally block, so it ends whether the run succeeds or throws.
 */
package com.draralin.jobqueue.job

import com.birbit.android.jobqueue.Params
import com.birbit.android.jobqueue.RetryConstraint
import com.google.firebase.perf.FirebasePerformance
import com.draralin.DraralinApplication
import com.draralin.api.db.room.MemberType
import com.draralin.api.db.room.Room
import com.draralin.api.match.MatchDao
import com.draralin.api.message.MessageDao
import com.draralin.api.room.RoomRepository
import com.draralin.api.time.now
import com.draralin.model.PreferenceStore
import javax.inject.Inject

/**
 * Group key passed to groupBy; the job queue runs jobs that share a group one after another, so
 * two cleanups never run at the same time.
 */
private const val CLEAN_RESOURCES_GROUP = "clean_rs_after_update_room"

class CleanResourcesAfterUpdateRoomsJob(private val roomIds: Set<String>) : JobBase(
    Params(Priority.MID.priority)
            .requireNetwork()
            .groupBy(CLEAN_RESOURCES_GROUP)) {

    @Inject
    @Transient
    lateinit var roomManager: RoomRepository

    @Inject
    @Transient
    lateinit var messageManager: MessageDao

    @Inject
    @Transient
    lateinit var matchManager: MatchDao

    @Inject
    @Transient
    lateinit var sharedPreference: PreferenceStore

    @Throws(Throwable::class)
    override fun onRun() {
        val trace = FirebasePerformance.startTrace("clean_rs_after_update_room_job")
        // Must run before any injected field is read; reading a lateinit field earlier throws
        // UninitializedPropertyAccessException.
        DraralinApplication.appComponent.inject(this)

        try {
        // rooms and users
        val rooms = roomManager.getRoomsByIds(roomIds)
        val userId = sharedPreference.getString("user_id")

        // mergeIds collects every partner, while matchPartnerIds keeps only the partners from
        // match-created rooms; both are sets, so a partner found in several rooms appears once.
        val mergeIds = mutableSetOf<String>()
        val matchPartnerIds = mutableSetOf<String>()
        rooms.filter { it.isOneToOne && it.role == MemberType.Member.name }
            .forEach { room ->
                room.findPartnerMember(userId)?.let {
                    val partnerId = it.user.id
                    mergeIds.add(partnerId)
                    if (room.creationReason == Room.CreationReason.Match.name) {
                        matchPartnerIds += partnerId
                    }
                }
            }

        // match
        if (matchPartnerIds.isNotEmpty()) {
            matchManager.markMatchesFromUsersRead(matchPartnerIds.toTypedArray())
        }

        // messages
        if (mergeIds.isNotEmpty()) {
            // Only the ids this call returns get a message range, so its result narrows mergeIds
            // rather than replacing it.
            val finalMergeIds = roomManager.hideRoomsWithMates(mergeIds, roomIds)
            if (finalMergeIds.isNotEmpty()) {
                // The time is read once, so every id gets the same value as both ends of its
                // range.
                val time = now().time
                finalMergeIds.forEach {
                    messageManager.updateMessageRange(it, time, time)
                }
            }
        }
        } finally {
        // Any exception still reaches the queue, which then asks shouldReRunOnThrowable whether to
        // retry.
        trace.stop()
        }
    }

    override fun shouldReRunOnThrowable(
        throwable: Throwable,
        runCount: Int,
        maxRunCount: Int
    ): RetryConstraint = buildRetryConstraint(throwable, runCount, maxRunCount)

    /**
     * The queue runs this job at most 120 times before giving up.
     */
    override fun getRetryLimit(): Int = 120

    override fun toString(): String = "${javaClass.simpleName}:$roomIds"

    /**
     * Equality and hashCode depend only on roomIds, so two jobs for the same set of rooms compare
     * equal.
     */
    override fun equals(other: Any?): Boolean = if (this === other) true
    else
        other is CleanResourcesAfterUpdateRoomsJob && roomIds == other.roomIds

    override fun hashCode(): Int = roomIds.hashCode()
}
