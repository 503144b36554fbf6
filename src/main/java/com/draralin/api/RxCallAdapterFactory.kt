/*
 * Wraps the next Observable call adapter so that HTTP failures reach subscribers as
 * DraralinRestfulException parsed with the shared Gson. get() claims only return types whose raw
 * class is Observable. adapt() first rejects unsuccessful Response values, then maps any
 * HttpException through parseHttpException; if parsing throws, the original HttpException is kept.
 * Other errors pass through unchanged. Both log helpers are called with toLog false, so they log
 * at warning level; only the parse-failure path logs as an error.
 */
package com.draralin.api

import timber.log.Timber
import com.google.gson.Gson
import com.draralin.api.exception.DraralinRestfulException
import com.draralin.api.exception.isNetworkException
import com.draralin.api.exception.parseHttpException
import io.reactivex.Observable
import io.reactivex.ObservableSource
import io.reactivex.functions.Function
import retrofit2.Call
import retrofit2.CallAdapter
import retrofit2.HttpException
import retrofit2.Retrofit
import java.lang.reflect.Type

class RxCallAdapterFactory(private val gson: Gson) : CallAdapter.Factory() {

  /**
   * Returns a call adapter for interface methods that return `returnType`, or null if it
   * can't be handled by this factory.
   */
  override fun get(returnType: Type, annotations: Array<out Annotation>, retrofit: Retrofit): CallAdapter<Any, Observable<*>>? {
    if (toRawClass(returnType) != Observable::class.java) {
      return null
    }

    // nextCallAdapter skips this factory and returns the adapter registered after it; the cast
    // assumes that adapter produces Observables.
    val delegate = retrofit.nextCallAdapter(this, returnType, annotations) as CallAdapter<Any, Observable<*>>
    return object : CallAdapter<Any, Observable<*>> {
      override fun responseType(): Type {
        return delegate.responseType()
      }

      // doOnNext is needed because for Response<T> return types the delegate emits failed
      // responses as ordinary values. Once the checker throws, they take the same error mapping as
      // other HTTP errors.
      override fun adapt(call: Call<Any>): Observable<*> {
        return delegate.adapt(call)
          .doOnNext(HttpResponseChecker)
          .onErrorResumeNext(Function<Throwable, ObservableSource<Nothing>> { e ->
            if (e is HttpException) {
              // Parsing can throw, for example when the error body is not the expected JSON. The
              // fallback logs the request and response and re-emits the untouched HttpException.
              val errorObservable = try {
                val restfulException = e.parseHttpException(gson)
                logRestfulError(toLog = false, error = restfulException, call = call)
                Observable.error<Nothing>(restfulException)
              } catch (ex: Exception) {
                Timber.e(
                  e,
                  "Convert from http exception to acme error. Current exception:%s - Request:%s - Response:%s",
                  ex.message, call.describeRequest(), e.response().describeResponse()
                )
                Observable.error<Nothing>(e)
              }
              return@Function errorObservable
            } else {
              // Non-HTTP errors are re-emitted as is; logError skips network exceptions entirely.
              logError(toLog = false, error = e, call = call)
              return@Function Observable.error<Nothing>(e)
            }
          })
      }
    }
  }

  private fun toRawClass(type: Type) = CallAdapter.Factory.getRawType(type)

  /**
   * Log unknown API error exception
   * @see isNetworkException
   */
  private fun logError(toLog: Boolean, error: Throwable, call: Call<*>) {
    // Network exceptions are treated as expected and never logged here.
    if (error.isNetworkException().not()) {
      if (toLog) {
        Timber.e(error, "Acme API device error. Request:%s", call.describeRequest())
      } else {
        Timber.w(error, "Acme API device error. Request:%s", call.describeRequest())
      }
    }
  }

  /**
   * Log api restful error exception
   * @see DraralinRestfulException
   */
  private fun logRestfulError(toLog: Boolean, error: DraralinRestfulException, call: Call<*>) {
    when {
      // A parsed error with no errorCode is logged as a server fatal error.
      error.errorCode == null -> {
        if (toLog) {
          Timber.e(error, "Acme API server fatal error. Request :%s", call.describeRequest())
        } else {
          Timber.w(error, "Acme API server fatal error. Request :%s", call.describeRequest())
        }
        Observable.error<Any>(error)
      }
      error.isClientError -> {
        // Client errors are logged only when they lack a specific error code; those with one are
        // not logged.
        if (error.hasSpecificErrorCode.not()) {
          if (toLog) {
            Timber.e(
              error, "Acme API client error which was not handled correctly by client before released. Request:%s",
              call.describeRequest()
            )
          } else {
            Timber.w(
              error, "Acme API client error which was not handled correctly by client before released. Request:%s",
              call.describeRequest()
            )
          }
        }
      }
      else -> {
        // Any remaining error, with a code but not a client error, is logged as a backend fatal
        // error.
        if (toLog) {
          Timber.e(error, "Acme API backend fatal error. Request:%s", call.describeRequest())
        } else {
          Timber.w(error, "Acme API backend fatal error. Request:%s", call.describeRequest())
        }
      }
    }
  }
}
