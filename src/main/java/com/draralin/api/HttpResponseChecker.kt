/*
 * Used in doOnNext, it turns an unsuccessful Response emitted as a value into a thrown
 * HttpException; any other value passes through.
 */
package com.draralin.api

import io.reactivex.functions.Consumer
import retrofit2.HttpException
import retrofit2.Response

object HttpResponseChecker : Consumer<Any> {
  override fun accept(t: Any?) {
    if (t is Response<*>) {
      if (t.isSuccessful.not()) {
        throw HttpException(t)
      }
    }
  }
}
