package com.draralin.ui.chat.room

import io.reactivex.functions.Consumer

/**
 * Adapts a Kotlin function to an Rx consumer.
 */
internal class Function1Consumer(private val function: (Any?) -> Unit) : Consumer<Any?> {
    /**
     * Hands the value straight to the wrapped function. Null is passed through unchanged.
     */
    override fun accept(value: Any?) {
        function.invoke(value)
    }
}
