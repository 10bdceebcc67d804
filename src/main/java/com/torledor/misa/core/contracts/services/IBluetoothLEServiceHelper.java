/*
 * Declares a Bluetooth LE helper with these parts: registering clients, lifecycle calls shaped
 * like an Android bound service (onBind, onUnbind, initialize, close), connecting and
 * disconnecting by device address, starting and stopping measurement, device information requests,
 * and raw GATT access by service and characteristic UUID. The request methods return void. Data
 * comes back through the nested callback interfaces, mostly as byte arrays that are not decoded at
 * this level.
 */
package com.torledor.misa.core.contracts.services;

import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import java.util.List;
import java.util.UUID;

public interface IBluetoothLEServiceHelper {
    void registerBleClient(Fragment fragment);

    void registerMeasurementClient(MeasurementCallbacks measurementCallbacks);

    void registerVersionClient(Fragment fragment);

    void registerDeviceInfoClient(Fragment fragment);

    /**
     * registerVersionClient is overloaded for a Fragment and for an Activity, and the argument's
     * static type picks the overload at compile time.
     */
    void registerVersionClient(Activity activity);

    void registerParametersClient(Activity activity);

    void getHardwareVersions();

    void getTorledorNameInfo();

    void getTorledorModelNumberInfo();

    void getTorledorManufacturerInfo();

    void getScouteeaHrdwareRevisionInfo();

    void getTorledorFirmwareRevisionInfo();

    void setCommand(int commandId);

    boolean onUnbind(Intent intent);

    void close();

    boolean initialize();

    void disconnect();

    void sendDefaultParameters(SharedPreferences settings);

    void startMeasuring();

    void stopMeasuring();

    IBinder onBind(Intent intent);

    /**
     * Only the measurement client registers with a callback object; every other register method
     * takes a Fragment or an Activity instead.
     */
    interface MeasurementCallbacks{
        void updateClientWithMeasurementData(byte[] vAutoCamData);
        boolean isContinuousMode();
    }

    interface ParametersCallbacks {
        void returnedParametersData(final byte[] data);
    }

    interface VersionCallbacks {
        void returnedVersionData(final byte[] data);

        void returnedBatteryLevelData(final int batteryLevel);

        void returnedDescriptorWrite();
    }

    interface BleCallbacks {
        void charachteristicWriten();

        void returnedKinetisData(final byte[] data);

        void updateClientWithNordicVerisonData(byte[] data);
    }

    interface DeviceInfoCallbacks {
        void returnedDeviceInfoFirmwareRevisionData(final byte[] fwRev);

        void returnedDeviceNameData(final byte[] data);

        void returnedDeviceInfoModelNumberData(final byte[] hwRev);

        void returnedDeviceInfoManufacturerData(final byte[] data);

        void returnedDeviceInfoHardwareRevisionData(final byte[] data);
    }

    boolean connect(String deviceAddress);

    //Services that the device supports. Should be called after successful service discovery.
    List<BluetoothGattService> getSupportedGattServices();

    BluetoothGattService getGattService(UUID uuid);

    /**
     * Writes address their target as a service UUID plus characteristic UUID pair and report
     * success as a boolean, while disableTXNotification returns nothing.
     */
    boolean writeRXCharacteristic(byte[] value, UUID msg_uuid_service, UUID msg_uuid_char);

    boolean enableTXNotification(UUID msg_uuid_service, UUID msg_uuid_char);

    void disableTXNotification(UUID msg_uuid_service, UUID msg_uuid_char);

    void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled);

    void readCharacteristic(BluetoothGattCharacteristic characteristic);
    boolean writeData(BluetoothGattCharacteristic message_characteristic);

}
