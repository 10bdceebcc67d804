/*
 * Declares Bluetooth device access driven from an Activity. It covers finding devices, stopping an
 * LE scan, selecting a device, and reading battery level or measurement data from a given
 * BluetoothDevice. Found or not-found results go to handlers added through addDeviceFoundHandler.
 */
package com.torledor.misa.core.contracts.services;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;

import com.torledor.misa.core.contracts.dal.IMeasurementDal;

public interface IBluetoothService {
    int getBatteryLevel(Activity activity, BluetoothDevice bluetoothDevice);

    IMeasurementDal getMeasurementData(Activity activity, BluetoothDevice bluetoothDevice);

    String[] findAndReturn(Activity activity);

    void findAndConnect(Activity activity);

    void stopScanningLeDevice();

    void deviceSelected(BluetoothDevice device);

    void addDeviceFoundHandler(BluetoothDeviceFoundHandler handler);

    interface BluetoothDeviceFoundHandler {
        void deviceFound(BluetoothDevice device);

        void deviceNotFound();
    }

    interface ReadBluetoothDataHandler {
        void dataRead(int isInMeasurementMode);
    }
}
