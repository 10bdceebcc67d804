/*
 * Injects a MainActivity: after the AppCompatActivity injector has run, its video manipulation
 * service, Bluetooth service provider and Bluetooth service fields are each set from their own
 * Provider. The three Providers and the supertype injector are fixed at construction and reused
 * for every injection.
 */
package com.torledor.misa.core.client.activities;

import android.support.v7.app.AppCompatActivity;

import com.torledor.misa.core.contracts.services.IBluetoothService;
import com.torledor.misa.core.contracts.services.IBluetoothServiceProvider;
import com.torledor.misa.core.contracts.services.IVideoManipulationService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  private final MembersInjector<AppCompatActivity> supertypeInjector;
  private final Provider<IVideoManipulationService> mVideoManServiceProvider;
  private final Provider<IBluetoothServiceProvider> mBluetoothServiceProvider;
  private final Provider<IBluetoothService> bluetoothServiceProvider;

  /**
   * All four arguments are expected non-null; the asserts only enforce this when Java assertions
   * are enabled, otherwise a null surfaces as a NullPointerException at injection.
   */
  public MainActivity_MembersInjector(
      MembersInjector<AppCompatActivity> supertypeInjector,
      Provider<IVideoManipulationService> mVideoManServiceProvider,
      Provider<IBluetoothServiceProvider> mBluetoothServiceProvider,
      Provider<IBluetoothService> bluetoothServiceProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mVideoManServiceProvider != null;
    this.mVideoManServiceProvider = mVideoManServiceProvider;
    assert mBluetoothServiceProvider != null;
    this.mBluetoothServiceProvider = mBluetoothServiceProvider;
    assert bluetoothServiceProvider != null;
    this.bluetoothServiceProvider = bluetoothServiceProvider;
  }

  @Override
  public void injectMembers(MainActivity instance) {
    // A null instance is rejected with a NullPointerException before any injector or Provider is
    // touched.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    supertypeInjector.injectMembers(instance);
    // Each injection calls get() on every Provider, so whether instances are shared across
    // activities depends on the Provider's binding.
    instance.mVideoManService = mVideoManServiceProvider.get();
    instance.mBluetoothServiceProvider = mBluetoothServiceProvider.get();
    instance.bluetoothService = bluetoothServiceProvider.get();
  }

  public static MembersInjector<MainActivity> create(
      MembersInjector<AppCompatActivity> supertypeInjector,
      Provider<IVideoManipulationService> mVideoManServiceProvider,
      Provider<IBluetoothServiceProvider> mBluetoothServiceProvider,
      Provider<IBluetoothService> bluetoothServiceProvider) {
    return new MainActivity_MembersInjector(
        supertypeInjector, mVideoManServiceProvider, mBluetoothServiceProvider, bluetoothServiceProvider);
  }
}
