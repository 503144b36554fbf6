package com.draralin.ui.chat.room

import io.reactivex.functions.Consumer

/**
 * Adapts a Kotlin function to an Rx consumer.
 */
internal class Function1ForwardConsumer(private val function: (Any?) -> Unit) : Consumer<Any?> {
    /**
     * Passes each value, null included, to the wrapped function without any change.
     */
    override fun accept(value: Any?) {
        function.invoke(value)
    }
}
