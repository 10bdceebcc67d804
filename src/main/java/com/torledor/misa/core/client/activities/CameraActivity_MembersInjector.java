/*
 * Fills the injected fields of a CameraActivity: the AppCompatActivity injector runs first, then
 * the Bluetooth service provider field is set from its Provider.
 */
package com.torledor.misa.core.client.activities;

import android.support.v7.app.AppCompatActivity;

import com.torledor.misa.core.contracts.services.IBluetoothServiceProvider;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class CameraActivity_MembersInjector implements MembersInjector<CameraActivity> {
  private final MembersInjector<AppCompatActivity> supertypeInjector;
  private final Provider<IBluetoothServiceProvider> mBluetoothServiceProvider;

  /**
   * Both arguments are required; the asserts only check this when Java assertions are enabled.
   */
  public CameraActivity_MembersInjector(
      MembersInjector<AppCompatActivity> supertypeInjector,
      Provider<IBluetoothServiceProvider> mBluetoothServiceProvider) {
    assert supertypeInjector != null;
    this.supertypeInjector = supertypeInjector;
    assert mBluetoothServiceProvider != null;
    this.mBluetoothServiceProvider = mBluetoothServiceProvider;
  }

  @Override
  public void injectMembers(CameraActivity instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Superclass members are injected before the subclass field, so they are already set when it
    // is assigned.
    supertypeInjector.injectMembers(instance);
    instance.mBluetoothServiceProvider = mBluetoothServiceProvider.get();
  }

  /**
   * Static factory returning a new injector on each call.
   */
  public static MembersInjector<CameraActivity> create(
      MembersInjector<AppCompatActivity> supertypeInjector,
      Provider<IBluetoothServiceProvider> mBluetoothServiceProvider) {
    return new CameraActivity_MembersInjector(supertypeInjector, mBluetoothServiceProvider);
  }
}
