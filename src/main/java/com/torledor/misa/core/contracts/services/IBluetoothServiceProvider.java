/*
 * Holds an IBluetoothLEServiceHelper behind a getter and setter pair.
 */
package com.torledor.misa.core.contracts.services;

public interface IBluetoothServiceProvider {
    IBluetoothLEServiceHelper getBluetoothService();

    void setBluetoothService(IBluetoothLEServiceHelper bluetoothService);
}
