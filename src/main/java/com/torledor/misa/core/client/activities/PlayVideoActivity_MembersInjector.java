/*
 * Injects a PlayVideoActivity by running the AppCompatActivity injector and then setting its
 * public video manipulation service field from the Provider.
 */
package com.torledor.misa.core.client.activities;

import android.support.v7.app.AppCompatActivity;

import com.torledor.misa.core.contracts.services.IVideoManipulationService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class PlayVideoActivity_MembersInjector implements MembersInjector<PlayVideoActivity> {
  private final MembersInjector<AppCompatActivity> supertypeInjector;
  private final Provider<IVideoManipulationService> mVideoManServiceProvider;

  /**
   * Both arguments must be non-null; the asserts check this only when Java assertions are enabled.
   */
  public PlayVideoActivity_MembersInjector(
      MembersInjector<AppCompatActivity> supertypeInjector,
      Provider<IVideoManipulationService> mVideoManServiceProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mVideoManServiceProvider != null;
    this.mVideoManServiceProvider = mVideoManServiceProvider;
  }

  @Override
  public void injectMembers(PlayVideoActivity instance) {
    // Injection into null fails fast with a NullPointerException.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // The activity reads this field in its share, subtitle and destroy paths, so injection must
    // happen before any of them.
    instance.mVideoManService = mVideoManServiceProvider.get();
  }

  public static MembersInjector<PlayVideoActivity> create(
      MembersInjector<AppCompatActivity> supertypeInjector,
      Provider<IVideoManipulationService> mVideoManServiceProvider) {
    return new PlayVideoActivity_MembersInjector(supertypeInjector, mVideoManServiceProvider);
  }
}
