/*
 * Exercises QueryObservables over the Firebase Realtime Database under Robolectric. One test
 * covers a buffered stream of child events on a query ordered by t and bounded below. The other
 * covers a value stream on a node that is subscribed twice. Writes go through the database
 * reference, and the main looper is idled so that listener callbacks run. The buffered test also
 * waits on wall time, because the buffer releases its lists on a timer; finishSubscribers
 * completes that stream.
 */
package com.draralin.api

import android.app.Application
import android.os.Looper
import com.draralin.api.ChildEvent.Type.CHILD_ADDED
import com.draralin.api.ChildEvent.Type.CHILD_CHANGED
import com.draralin.api.json.room.event.RoomUpdate
import com.google.firebase.database.FirebaseDatabase
import io.reactivex.observers.TestObserver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class QueryObservablesTest {

    private val database = FirebaseDatabase.getInstance()

    @Test
    fun bufferedChildEventsFromTheStartTimeOnwardCarryTheUpdates() {
        // as the repositories listen on user_update/<kind>/<uid>/updates
        val updates = database.getReference("user_update/room/qo-user/updates")
        // With t = 1, below the start of 3, "old" is never delivered.
        updates.child("old").setValue(mapOf("t" to 1L))
        // The short keys map to RoomUpdate fields as the assertions below show; the extra key "x"
        // does not stop the parsing.
        updates.child("r1").setValue(mapOf("t" to 5L, "x" to "extra",
                "p" to mapOf("m" to 7L, "mb" to listOf(mapOf("id" to "u1", "r" to "Member", "c" to 3L)))))
        val queryObservables = QueryObservables(updates.orderByChild("t").startAt(3.0))
        // Emits lists every 50 ms or every 10 events, and only for added and changed children.
        val observer = queryObservables
                .observeChildEventsBuffered(50, TimeUnit.MILLISECONDS, 10, setOf(CHILD_ADDED, CHILD_CHANGED))
                .test()

        val first = observer.awaitEvents(1)
        assertEquals(listOf("r1"), first.map { it.snapshot.key })
        assertTrue(first[0] is ChildEvent.ChildAdded)
        val update = first[0].snapshot.getValue(RoomUpdate::class.java)!!
        assertEquals(5L, update.timestamp)
        assertEquals(7L, update.payload!!.modifiedAt)
        assertEquals("u1", update.payload!!.memberUpdates!![0].userId)
        assertEquals(3L, update.payload!!.memberUpdates!![0].createdAt)

        // r1's new t of 6 is still at or above 3, so it arrives as a change; r2 is added after r1,
        // so its prevKey is r1.
        updates.child("r1/t").setValue(6L)
        updates.child("r2").setValue(mapOf("t" to 9L))
        // Removing "old" produces nothing, since it never matched the query and removals are not
        // subscribed.
        updates.child("old").removeValue()
        // The count covers all lists flattened, including the first, so 3 means two new events;
        // drop(1) removes r1's add.
        val later = observer.awaitEvents(3).drop(1)
        assertEquals(listOf("r1", "r2"), later.map { it.snapshot.key })
        assertTrue(later[0] is ChildEvent.ChildChanged)
        assertTrue(later[1] is ChildEvent.ChildAdded)
        assertEquals("r1", later[1].prevKey)

        // Finishing the subscribers completes the buffered stream.
        queryObservables.finishSubscribers()
        observer.assertComplete()
    }

    @Test
    fun valueEventsFollowTheNodeUntilEachSubscriptionIsDisposed() {
        val versions = database.reference.child("api/qo-versions")
        versions.setValue(mapOf("min" to "1.0.0", "suggest" to "1.0.40"))
        // one Observable, subscribed twice: each subscription keeps its own listener
        val observable = QueryObservables(versions).observeValue()
        val observer = observable.test()
        val other = observable.test()
        // Idling delivers the initial value to both subscriptions.
        idle()
        assertEquals(mapOf("min" to "1.0.0", "suggest" to "1.0.40"), observer.values()[0].snapshot.value)

        versions.child("suggest").setValue("1.0.47")
        idle()
        assertEquals("1.0.47", (observer.values()[1].snapshot.value as Map<*, *>)["suggest"])

        // After dispose, only the first observer stops: it keeps 2 values, while the other
        // receives a third at index 2.
        observer.dispose()
        versions.child("min").setValue("1.0.1")
        idle()
        assertEquals(2, observer.valueCount())
        assertEquals("1.0.1", (other.values()[2].snapshot.value as Map<*, *>)["min"])
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Delivers the posted events, then waits for the buffer to pass them on. */
    private fun <T> TestObserver<List<T>>.awaitEvents(count: Int): List<T> {
        // One idle hands the events to the buffer; the loop then waits up to 5 seconds for its
        // timer to emit them.
        idle()
        val end = System.currentTimeMillis() + 5000
        while (values().flatten().size < count && System.currentTimeMillis() < end) {
            Thread.sleep(10)
        }
        return values().flatten()
    }
}
