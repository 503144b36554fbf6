/*
 * Holds one lazily built OkHttpClient that prefers HTTP/2 and falls back to HTTP/1.1, and hands
 * out builders derived from it.
 */
package com.draralin.api

import com.facebook.stetho.okhttp3.StethoInterceptor
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.logging.HttpLoggingInterceptor

object HttpClients {

    private val defaultClient by lazy {
        OkHttpClient.Builder()
            .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
            .build()
    }

    private val headerLogInterceptor by lazy {
        HttpLoggingInterceptor().apply {
            setLevel(HttpLoggingInterceptor.Level.HEADERS)
        }
    }
    private val bodyLogInterceptor by lazy {
        HttpLoggingInterceptor().apply {
            setLevel(HttpLoggingInterceptor.Level.BODY)
        }
    }

    private val stethoInterceptor by lazy {
        StethoInterceptor()
    }

    /**
     * newBuilder copies the settings but shares the connection pool and dispatcher, so derived
     * clients reuse the base client's connections.
     */
    fun newBuilder(): OkHttpClient.Builder {
        return defaultClient
            .newBuilder()
    }
}
