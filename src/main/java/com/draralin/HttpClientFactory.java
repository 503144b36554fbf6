/*
 * Supplies an OkHttpClient from AppModule.provideAudioPlayerOkHttpClient and rejects null with
 * NullPointerException. This is the same client type that AudioPlayerFactory takes as input.
 */
package com.draralin;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class HttpClientFactory implements Factory {
  private final AppModule module;

  @Override
  public Object get() {
    return provide();
  }

  public HttpClientFactory(AppModule module) {
    this.module = module;
  }

  public okhttp3.OkHttpClient provide() {
    return Preconditions.checkNotNull(
        module.provideAudioPlayerOkHttpClient(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static HttpClientFactory create(AppModule module) {
    return new HttpClientFactory(module);
  }
}
