/*
 * Runs DraralinApi against a MockWebServer. Each test queues responses, runs markRead, and checks
 * both the outcome and server.requestCount. markRead applies compose with fixed arguments. The
 * tests show that a 409 is parsed and not retried, that a timeout and a 500 are retried until a
 * success, and that five silent responses end after four requests with the timeout error.
 */
package com.draralin.api

import android.app.Application
import com.draralin.api.exception.DraralinRestfulException
import com.draralin.api.retry.compose
import com.google.gson.Gson
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.net.SocketTimeoutException
import java.util.concurrent.TimeUnit

/**
 * The error contract and retry rules over HTTP: the adapters in the order ApiServiceFactory adds
 * them, a short read timeout so that a silent server is a network error. Retrofit takes the
 * Android platform when android.jar is on the class path, hence Robolectric.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RetryAndErrorTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own server and queue.
     */
    private val server = MockWebServer()
    /**
     * Retrofit asks call adapter factories in the order they were added, so RxCallAdapterFactory
     * gets the first chance at each call.
     */
    private val api: DraralinApi = Retrofit.Builder()
        .baseUrl(server.url("/"))
        .client(OkHttpClient.Builder().readTimeout(300, TimeUnit.MILLISECONDS).build())
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxCallAdapterFactory(Gson()))
        .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
        .build().create(DraralinApi::class.java)

    @After
    fun tearDown() = server.shutdown()

    /**
     * Waits up to 10 seconds for the retries to finish.
     */
    private fun markRead() = api.markMatchRead("m1").compose(1, TimeUnit.MILLISECONDS, 5, 3, null)
        .test().awaitDone(10, TimeUnit.SECONDS)

    @Test
    fun clientErrorIsParsedAndNotRetried() {
        server.enqueue(MockResponse().setResponseCode(409).setBody("""{"message":"already friends","error_code":4091}"""))
        // The success is queued only to show that it is never requested: the count stays 1.
        server.enqueue(MockResponse().setBody("""{"id":"m1","read_by_me_at":7}"""))
        markRead().assertError {
            it is DraralinRestfulException && it.statusCode == 409 && it.errorCode == 4091 &&
                it.isClientError && it.hasSpecificErrorCode && it.message.startsWith("already friends")
        }
        assertEquals(1, server.requestCount)
    }

    @Test
    fun networkAndServerErrorsAreRetried() {
        // With no response, the 300 ms read timeout fires, which counts as a network error.
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE))
        server.enqueue(MockResponse().setResponseCode(500).setBody("""{"message":"down","error_code":5000}"""))
        server.enqueue(MockResponse().setBody("""{"id":"m1","read_by_me_at":7}"""))
        markRead().assertValue { it.readByMeAt == 7L }
        // Timeout, 500, then success: three requests in all.
        assertEquals(3, server.requestCount)
    }

    @Test
    fun networkErrorsStopAtTheirOwnLimit() {
        // Five silent responses are queued, but requests stop at four and the timeout error is
        // passed on.
        repeat(5) { server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)) }
        markRead().assertError(SocketTimeoutException::class.java)
        assertEquals(4, server.requestCount)
    }
}
