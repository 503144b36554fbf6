/*
 * Turns a Firebase Query into RxJava streams: each subscription adds its own listener to the
 * query, forwards callbacks as ValueEvent or ChildEvent items, and removes that listener when the
 * emitter is cancelled or terminates. The buffered child stream batches events by time or count
 * and drops empty batches via NotEmptyFilter. Two plain lists, shared by all subscriptions of one
 * instance, track live listeners so finishSubscribers can complete every stream.
 */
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
 * Keeps every listener it creates so finishSubscribers can reach them all; a disposed or finished
 * subscription takes its own listener off the query and out of these lists.
 */
class QueryObservables(private val query: Query) {

    private val childListeners: MutableList<ChildListener> = mutableListOf()
    private val valueListeners: MutableList<ValueListener> = mutableListOf()

    /**
     * Cold stream: no listener exists until subscription; Firebase then delivers the current value
     * once and again on every change.
     */
    fun observeValue(): Observable<ValueEvent> {
        // The last listener registered, for the dispose log; each subscription removes its own.
        var listener: ValueListener? = null
        val emitter = ObservableOnSubscribe<ValueEvent> { subscriber ->
            val valueListener = ValueListener(subscriber)
            listener = valueListener
            valueListeners += valueListener
            query.addValueEventListener(valueListener)
            // RxJava runs this cancellable on dispose and also after onComplete or onError, so a
            // finished stream detaches from the query too.
            subscriber.setCancellable { query.removeEventListener(valueListener); valueListeners -= valueListener }
        }
        // If disposal happens before subscription, listener is still null in the log.
        return Observable.create(emitter).doOnDispose(
                Action {
                    Timber.d("On dispose - will remove listener:%s", listener)
                }
        )
    }

    /**
     * Filtering by type happens inside the listener, so unrequested callbacks never become items;
     * an empty set yields only errors.
     */
    private fun observeChildEvents(eventTypes: Set<ChildEvent.Type>): Observable<ChildEvent> {
        var listener: ChildListener? = null
        val emitter = ObservableOnSubscribe<ChildEvent> { subscriber ->
            val childListener = ChildListener(subscriber, eventTypes = eventTypes)
            listener = childListener
            childListeners += childListener
            query.addChildEventListener(childListener)
            subscriber.setCancellable { query.removeEventListener(childListener); childListeners -= childListener }
        }
        return Observable.create(emitter).doOnDispose(
                Action {
                    Timber.d("On dispose - will remove listener:%s", listener)
                }
        )
    }

    /**
     * buffer emits when the timeout elapses or count is reached, whichever comes first: with 500
     * ms and count 20, 25 rapid events give a list of 20, then one of 5 at the next tick, and a
     * silent window gives an empty list that the filter drops. The timed buffer runs on the
     * computation scheduler, so lists arrive on its threads.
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
        // Each completed subscriber leaves its list, so the loops walk copies; each call reaches
        // every subscriber still registered.
        for (listener in childListeners.toList()) {
            // For a buffered stream, completion flushes the pending partial batch downstream
            // before onComplete.
            listener.subscriber.onComplete()
        }
        for (listener in valueListeners.toList()) {
            listener.subscriber.onComplete()
        }
    }

    /**
     * The contravariant emitter type lets an emitter of ValueEvent accept DataChanged items.
     */
    private open class ValueListener(val subscriber: ObservableEmitter<in ValueEvent.DataChanged>) : ValueEventListener {
        override fun onDataChange(dataSnapshot: DataSnapshot) {
            subscriber.onNext(ValueEvent.DataChanged(dataSnapshot))
        }

        override fun onCancelled(databaseError: DatabaseError) {
            // A cancelled query ends the stream with the converted DatabaseException; the
            // cancellable then detaches the listener.
            subscriber.onError(databaseError.toException())
        }
    }

    private class ChildListener(
            val subscriber: ObservableEmitter<in ChildEvent>,
            private val eventTypes: Set<ChildEvent.Type>
    ) : ChildEventListener {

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

        /**
         * Removal callbacks carry no previous key, so ChildRemoved has none.
         */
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
            subscriber.onError(databaseError.toException())
        }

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
