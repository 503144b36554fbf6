package com.draralin.rx

// Consumers that deliberately ignore the value or error passed in.
fun consumeObject(obj: Any) = Unit
fun consumeError(error: Throwable) = Unit
