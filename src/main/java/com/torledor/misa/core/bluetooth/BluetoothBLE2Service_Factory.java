/*
 * Enum singleton factory whose get() builds a new BluetoothBLE2Service on every call, so it shares
 * no instance.
 */
package com.torledor.misa.core.bluetooth;

import dagger.internal.Factory;

public enum BluetoothBLE2Service_Factory implements Factory<BluetoothBLE2Service> {

    INSTANCE;

    @Override
    public BluetoothBLE2Service get() {
        return new BluetoothBLE2Service();
    }

    public static Factory<BluetoothBLE2Service> create() {
        return INSTANCE;
    }
}
