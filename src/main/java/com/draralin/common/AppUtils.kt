/*
 * Small shared helpers: lazy values without locking, a size-based value scaled by a random factor,
 * and lookup of a string resource ID by name that prefers a "_compact" variant on API levels below
 * 21.
 */
package com.draralin.common

import android.content.Context
import android.os.Build
import java.util.Random
import kotlin.math.pow

private val random = Random()

/**
 * With LazyThreadSafetyMode.NONE no lock is taken, so if several threads read the value at once,
 * the initializer may run more than once.
 */
fun <T> lazyUnsynchronized(initializer: () -> T): Lazy<T> =
       lazy(LazyThreadSafetyMode.NONE, initializer)

// base * size², scaled by a random factor in [0.85, 1.15); negative results fall back to Long.MAX_VALUE
fun  scaleWithRandom(base: Int, size: Int):Long {
   return (base * size.toDouble().pow(2) * randomFactor()).toLong().takeIf { it >= 0 }?:Long.MAX_VALUE
}

private fun randomFactor()= 0.85 + random.nextDouble()%0.3f


fun Context.getStringResourceId(idPrefix:String):Int {
   if  (Build.VERSION.SDK_INT >= 21) {
       return resources.getIdentifier(idPrefix, "string", packageName)
   } else {
       // getIdentifier returns 0 when no resource has that name, so a missing "_compact" string
       // falls back to the plain name, and the result is 0 if neither exists.
       val joinCompactId = resources.getIdentifier("${idPrefix}_compact", "string", packageName)
       return if (joinCompactId != 0) joinCompactId else resources.getIdentifier(idPrefix, "string", packageName)
   }
}
