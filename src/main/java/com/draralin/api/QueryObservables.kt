package com.draralin.api

import timber.log.Timber
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener
import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableOnSubscribe
import io.reactivex.functions.Action
import java.util.concurrent.TimeUnit

/**
 * Keeps every listener it creates so finishSubscribers can reach them all, including ones already
 * disposed.
 */
class QueryObservables(private val query: Query) {

    private val childListeners: MutableList<ChildListener> = mutableListOf()
    private val valueListeners: MutableList<ValueListener> = mutableListOf()

    fun observeValue(): Observable<ValueEvent> {
        // Captured in the subscribe lambda so the dispose action can remove the same listener that
        // was registered.
        var listener: ValueListener? = null
        val emitter = ObservableOnSubscribe<ValueEvent> { subscriber ->
            val valueListener = ValueListener(subscriber)
            listener = valueListener
            valueListeners += valueListener
            query.addValueEventListener(valueListener)
        }
        // If disposal happens before subscription, listener is still null when passed to the
        // remove call.
        return Observable.create(emitter).doOnDispose(
                Action {
                    Timber.d("On dispose - will remove listener:%s", listener)
                    query.removeEventListener(listener)
                }
        )
    }

    /**
     * eventTypes selects which callbacks are forwarded; the others are dropped silently.
     */
    private fun observeChildEvents(eventTypes: Set<ChildEvent.Type>): Observable<ChildEvent> {
        var listener: ChildListener? = null
        val emitter = ObservableOnSubscribe<ChildEvent> { subscriber ->
            val childListener = ChildListener(subscriber, eventTypes = eventTypes)
            listener = childListener
            childListeners += childListener
            query.addChildEventListener(childListener)
        }
        return Observable.create(emitter).doOnDispose(
                Action {
                    Timber.d("On dispose - will remove listener:%s", listener)
                    query.removeEventListener(listener)
                }
        )
    }

    /**
     * Emits a batch when the timeout passes or count events arrive, whichever comes first; empty
     * batches from quiet periods are removed.
     */
    fun observeChildEventsBuffered(
            timeout: Long, unit: TimeUnit, count: Int,
            observeEventTypes: Set<ChildEvent.Type>
    ): Observable<List<ChildEvent>> {
        return observeChildEvents(observeEventTypes)
                .buffer(timeout, unit, count)
                .filter(NotEmptyFilter) //filter empty changes
    }

    // Signals every subscriber registered by this instance
    fun finishSubscribers() {
        // Listeners are never removed from these lists, so each call reaches every subscriber
        // registered so far.
        for (listener in childListeners) {
            listener.subscriber.onComplete()
        }
        for (listener in valueListeners) {
            listener.subscriber.onComplete()
        }
    }

    /**
     * A cancellation error is forwarded to the emitter.
     */
    private open class ValueListener(val subscriber: ObservableEmitter<in ValueEvent.DataChanged>) : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            subscriber.onNext(ValueEvent.DataChanged(dataSnapshot))
        }

        override fun onCancelled(databaseError: DatabaseError) {
            // The database error is cast to Throwable before it is passed to the emitter.
            subscriber.onError(databaseError.toException() as Throwable)
        }
    }

    private class ChildListener(
            val subscriber: ObservableEmitter<in ChildEvent>,
            private val eventTypes: Set<ChildEvent.Type>
    ) : ChildEventListener {

        /**
         * Only events whose type is in eventTypes reach the subscriber.
         */
        override fun onChildAdded(dataSnapshot: DataSnapshot, prevKey: String?) {
            if (eventTypes.contains(ChildEvent.Type.CHILD_ADDED)) {
                subscriber.onNext(ChildEvent.ChildAdded(dataSnapshot, prevKey))
            }
        }

        override fun onChildChanged(dataSnapshot: DataSnapshot, prevChildKey: String?) {
            if (eventTypes.contains(ChildEvent.Type.CHILD_CHANGED)) {
                subscriber.onNext(ChildEvent.ChildChanged(dataSnapshot, prevChildKey))
            }
        }

        override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            if (eventTypes.contains(ChildEvent.Type.CHILD_REMOVED)) {
                subscriber.onNext(ChildEvent.ChildRemoved(dataSnapshot))
            }
        }

        override fun onChildMoved(dataSnapshot: DataSnapshot, prevChildKey: String?) {
            if (eventTypes.contains(ChildEvent.Type.CHILD_MOVED)) {
                subscriber.onNext(ChildEvent.ChildMoved(dataSnapshot, prevChildKey))
            }
        }

        override fun onCancelled(databaseError: DatabaseError) {
            subscriber.onError(databaseError.toException() as Throwable)
        }

        /**
         * allEventTypes is not referenced by the shown code.
         */
        companion object {
            private val allEventTypes: Set<ChildEvent.Type> = setOf(
                    ChildEvent.Type.CHILD_ADDED,
                    ChildEvent.Type.CHILD_CHANGED,
                    ChildEvent.Type.CHILD_MOVED,
                    ChildEvent.Type.CHILD_REMOVED
            )
        }

    }
}
