/*
 * Contract for an activity that handles the Bluetooth device connection, device search and
 * selection, battery level and versions, and a measurement object created from a speed and a
 * training ParseObject, given named double, boolean or String values, and saved.
 */
package com.torledor.misa.core.client.activities;

import android.bluetooth.BluetoothDevice;

import com.parse.ParseObject;
import com.torledor.misa.core.bluetooth.BluetoothLEServiceHelper;

public interface MainActivityInterface {
    void onTorledorDeviceDialogDissmiss();

    boolean isConnected();

    BluetoothLEServiceHelper getBluetoothService();

    void searchTorledorDevices();

    void deviceSelected(BluetoothDevice device);

    BluetoothDevice getSelectedDevice();

    int getBattery_level();

    String[] getVersions();

    void newMeasurementObject(String speed, ParseObject training);

    void updateMeasurementObject(String name, double value);

    void updateMeasurementObject(String name, boolean value);

    void updateMeasurementObject(String name, String value);

    void saveMeasurementObject();
}
