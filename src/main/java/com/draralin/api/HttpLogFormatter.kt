/*
 * Formats a call's method and URL, and a response's code, message and error body, into one-line
 * strings for logs.
 */
package com.draralin.api

import retrofit2.Call
import retrofit2.Response

fun Call<*>.describeRequest() = request().let { "${it.method()} ${it.url()}" }

fun Response<*>.describeResponse() = "code:${code()} - message:${message()} - body:${errorBody()?.string()}"
