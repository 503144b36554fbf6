/*
 * Supplies an AudioPlayer made by AppModule.provideAudioPlayer from an OkHttpClient. The client is
 * read from httpClientProvider on every provide call, and a null player throws
 * NullPointerException.
 */
package com.draralin;

import com.draralin.model.player.AudioPlayer;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import javax.inject.Provider;

public final class AudioPlayerFactory implements Factory {
  private final AppModule module;
  private final Provider<okhttp3.OkHttpClient> httpClientProvider;

  @Override
  public Object get() {
    return provide();
  }

  public AudioPlayerFactory(
      AppModule module, Provider<okhttp3.OkHttpClient> httpClientProvider) {
    this.module = module;
    this.httpClientProvider = httpClientProvider;
  }

  public AudioPlayer provide() {
    // The client is requested eagerly, so a failure in httpClientProvider surfaces here, before
    // the module method runs.
    return Preconditions.checkNotNull(
        module.provideAudioPlayer(httpClientProvider.get()),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static AudioPlayerFactory create(
      AppModule module, Provider<okhttp3.OkHttpClient> httpClientProvider) {
    return new AudioPlayerFactory(module, httpClientProvider);
  }
}
