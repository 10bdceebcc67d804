/*
 * Enum singleton factory whose get() creates a separate BluetoothServiceProvider on every call, so
 * it shares no instance.
 */
package com.torledor.misa.core.bluetooth;

import dagger.internal.Factory;

public enum BluetoothServiceProvider_Factory implements Factory<BluetoothServiceProvider> {

    INSTANCE;

    @Override
    public BluetoothServiceProvider get() {
        return new BluetoothServiceProvider();
    }

    public static Factory<BluetoothServiceProvider> create() {
        return INSTANCE;
    }
}
