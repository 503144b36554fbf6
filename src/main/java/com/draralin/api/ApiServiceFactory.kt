/*
 * Builds the Retrofit service. It uses an HTTP client with fixed timeouts and an interceptor that
 * adds headers, and a Gson instance with custom deserializers for match, competition and message
 * JSON. The Retrofit instance has two Observable call adapters. The order of the adapters matters:
 * RxCallAdapterFactory must be followed by the RxJava2 factory, which it delegates to.
 */
package com.draralin.api

import com.google.gson.GsonBuilder
import com.draralin.api.json.competition.api.CompetitionJson
import com.draralin.api.json.match.MatchJson
import com.draralin.api.json.message.CompetitionJsonDeserializer
import com.draralin.api.json.message.MatchJsonDeserializer
import com.draralin.api.json.message.MessageJsonDeserializer
import com.draralin.api.json.message.api.MessageJson
import com.draralin.model.PreferenceStore
import okhttp3.Interceptor
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object ApiServiceFactory {

  /**
   * Read once, when the object is first used; orEmpty turns a missing system property into a
   * non-null header value.
   */
  private val userAgent = System.getProperty("http.agent").orEmpty()
  fun createApiService(sharedPreference: PreferenceStore, baseUrl: String? = null): DraralinApi {
    val client = HttpClients.newBuilder()
      .readTimeout(30, TimeUnit.SECONDS)
      .writeTimeout(30, TimeUnit.SECONDS)
      .connectTimeout(5, TimeUnit.SECONDS)
      .addInterceptor(AuthHeaderInterceptor(sharedPreference))
      .build()

    val gson = GsonBuilder().apply {
      registerTypeAdapter(MatchJson::class.java, MatchJsonDeserializer())
      registerTypeAdapter(CompetitionJson::class.java, CompetitionJsonDeserializer())
      registerTypeAdapter(MessageJson::class.java, MessageJsonDeserializer())
    }.create()

    val apiService = Retrofit.Builder().apply {
      // A null argument falls back to the built-in production URL.
      baseUrl(baseUrl ?: "https://api.backend.example")
      addConverterFactory(GsonConverterFactory.create(gson))
      // Retrofit asks factories in registration order, so this one claims Observable return types
      // first. Its nextCallAdapter lookup then finds the RxJava2 factory below; removing or
      // reordering that line leaves it with no delegate.
      addCallAdapterFactory(RxCallAdapterFactory(gson))
      addCallAdapterFactory(RxJava2CallAdapterFactory.create())
      client(client)
    }.build().create(DraralinApi::class.java)

    return apiService
  }

  class AuthHeaderInterceptor(private val sharedPreference: PreferenceStore) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
      // The token is read on every request rather than captured when the service is built, so a
      // token saved later is sent without rebuilding the service.
      val token = sharedPreference.getStringOrDefault("draralin_api_token", "")
      return chain.proceed(
        chain.request()
          .newBuilder()
          .header("x-jwt-token", token)
          .header("x-api-ver", "1.0.47")
          .header("user-agent", userAgent)
          .build()
      )
    }
  }
}
