/*
 * Creates VideoManipulationService instances for Dagger from a Provider of FFmpeg. Each get()
 * takes an FFmpeg from the provider and builds a new service, which starts loading the binary
 * again. create wraps a provider in a new factory.
 */
package com.torledor.misa.core.service;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;

import dagger.internal.Factory;

import javax.inject.Provider;

/**
 * A factory that creates {@link com.torledor.misa.core.service.VideoManipulationService} injections.
 *
 */
public final class VideoManipulationService_Factory implements Factory<VideoManipulationService> {
  private final Provider<FFmpeg> ffmpegProvider;

  public VideoManipulationService_Factory(Provider<FFmpeg> ffmpegProvider) {
    assert ffmpegProvider != null;
    this.ffmpegProvider = ffmpegProvider;
  }

  @Override
  public VideoManipulationService get() {
    return new VideoManipulationService(ffmpegProvider.get());
  }

  public static Factory<VideoManipulationService> create(Provider<FFmpeg> ffmpegProvider) {
    return new VideoManipulationService_Factory(ffmpegProvider);
  }
}
