/*
 * Sets the recorder of an AudioRecorderPresenter: injectMembers casts the raw Object,
 * injectAudioRecorderPresenter pulls an AudioRecorder from its provider, and the static
 * injectRecorder stores it in audioRecorder.
 */
package com.draralin.ui.audio;

import com.draralin.model.recorder.AudioRecorder;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class AudioRecorderPresenterMembersInjector implements MembersInjector {
  private Provider<AudioRecorder> recorderProvider;

  public AudioRecorderPresenterMembersInjector(Provider<AudioRecorder> recorderProvider) {
    this.recorderProvider = recorderProvider;
  }

  @Override
  public void injectMembers(Object instance) {
    injectAudioRecorderPresenter((AudioRecorderPresenter) instance);
  }

  public void injectAudioRecorderPresenter(AudioRecorderPresenter instance) {
    injectRecorder(instance, recorderProvider.get());
  }

  /**
   * Static and public so a caller holding a ready AudioRecorder can assign it without going
   * through a provider.
   */
  public static void injectRecorder(AudioRecorderPresenter instance, AudioRecorder recorder) {
    instance.audioRecorder = recorder;
  }
}
