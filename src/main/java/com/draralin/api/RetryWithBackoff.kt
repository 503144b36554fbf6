/*
 * Decides, for each upstream error, whether to emit a delayed timer value or to re-emit the error.
 * The checks run in a fixed order: the total retry count, then the deadline, then a separate
 * network-error rule, then a general rule that refuses client errors. Counters and the deadline
 * live in the instance, so reusing one instance carries its counts into the next stream.
 */
package com.draralin.api

import timber.log.Timber
import com.draralin.api.exception.DraralinRestfulException
import com.draralin.api.exception.isNetworkException
import com.draralin.common.scaleWithRandom
import io.reactivex.Observable
import io.reactivex.functions.Function
import java.util.concurrent.TimeUnit

class RetryWithBackoff(
  private val initialBackOff: Int,
  private val units: TimeUnit,
  private val maxRetries: Int,
  private val maxClientNetworkErrorRetries: Int?,
  maxRetryDuration: Long?
) : Function<Observable<out Throwable>, Observable<Long>> {

  /**
   * Fixed at construction, not at first error: maxRetryDuration 10 with SECONDS gives now + 10000
   * ms.
   */
  private val deadlineMillis = maxRetryDuration?.let { units.toMillis(it) + System.currentTimeMillis() }
  private var retryCount = 0
  private var clientErrorRetryCount = 0
  private var clientRetryExhausted = false
  override fun apply(observable: Observable<out Throwable>) = observable.flatMap { error ->
    retryCount++
    Timber.d("Exception occur - retry count:%d - exception:%s", retryCount, error)
    when {
      // The count is raised before this check, so with maxRetries 3 the fourth error is passed on
      // instead of retried.
      retryCount > maxRetries -> {
        Timber.d("Reach max retry:%d", maxRetries)
        return@flatMap Observable.error<Long>(error)
      }
      isDeadlinePassed() -> {
        Timber.d("Reach max time:%d", deadlineMillis)
        return@flatMap Observable.error<Long>(error)
      }
      else -> {
        val networkRetry = clientNetworkRetry(error)
        when {
          networkRetry != null -> {
            Timber.d("Use client network error retry rule")
            return@flatMap networkRetry
          }
          // Reached only for non-network errors, or when the network rule is disabled by a null
          // limit.
          isRetryableError(error) -> {
            val retrySecond = scaleWithRandom(initialBackOff, retryCount)
            Timber.d("General retry rule - after:%d - %s", retrySecond, units)
            return@flatMap Observable.timer(retrySecond, units)
          }
          else -> {
            Timber.d("Should not retry")
            return@flatMap Observable.error<Long>(error)
          }
        }
      }
    }
  }

  /**
   * Client-side DraralinRestfulException errors are never retried; every other throwable is.
   */
  private fun isRetryableError(e: Throwable): Boolean {
    if (e is DraralinRestfulException && e.isClientError) {
      return false
    }
    return true
  }

  private fun clientNetworkRetry(e: Throwable): Observable<Long>? {
    if (e.isNetworkException() && maxClientNetworkErrorRetries != null) {
      // Post-increment compares the old count but delays with the new one. With a limit of 2, the
      // first two network errors wait with steps 1 and 2 and the third fails, without falling back
      // to the general rule.
      if (clientErrorRetryCount++ < maxClientNetworkErrorRetries) {
        return Observable.timer(scaleWithRandom(initialBackOff, clientErrorRetryCount), units)
      }
      clientRetryExhausted = true
      return Observable.error<Long>(e)
    }
    return null
  }

  private fun isDeadlinePassed() = deadlineMillis != null && deadlineMillis < System.currentTimeMillis()
}
