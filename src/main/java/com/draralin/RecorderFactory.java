/*
 * Supplies the AudioRecorder from AppModule.provideAudioRecorder. The module is called on every
 * get or provide, and a null recorder throws NullPointerException with the message given.
 */
package com.draralin;

import com.draralin.model.recorder.AudioRecorder;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

public final class RecorderFactory implements Factory {
  private final AppModule module;

  @Override
  public Object get() {
    return provide();
  }


  public RecorderFactory(AppModule module) {
    this.module = module;
  }

  public AudioRecorder provide() {
    return Preconditions.checkNotNull(
        module.provideAudioRecorder(),
        "Cannot return null from a non-@Nullable @Provides method");
  }

  public static RecorderFactory create(AppModule module) {
    return new RecorderFactory(module);
  }
}
