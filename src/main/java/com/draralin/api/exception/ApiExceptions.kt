package com.draralin.api.exception

import com.google.gson.Gson
import retrofit2.HttpException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * Response errors that are relating to connections
 */
fun Throwable.isNetworkException() = when (this) {
    is UnknownHostException,
    is SocketException,
    is SocketTimeoutException -> true
    else -> false
}

/**
 * Explodes HTTP exception into a [DraralinRestfulException]
 */
fun HttpException.parseHttpException(gson: Gson): DraralinRestfulException {
    // gson parses the message and maps to the exception if possible
    val restfulError = response().errorBody()?.let {
        // string() reads the body stream, so it can be consumed only once here.
        gson.fromJson(it.string(), DraralinRestfulException::class.java)
    } ?: DraralinRestfulException(
        _message = "Unknown Draralin API response",
        errorCode = null
    )

    // The HTTP code overrides the 200 default; the body JSON does not carry it.
    restfulError.statusCode = code()

    return restfulError
}
