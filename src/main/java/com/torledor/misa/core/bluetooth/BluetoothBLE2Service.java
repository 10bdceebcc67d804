/*
 * Implements IBluetoothService on the Android BLE adapter. findAndConnect checks for BLE support,
 * takes the adapter from BluetoothManager and, with Bluetooth on, starts an LE scan whose callback moves to the
 * activity's UI thread and passes each device with the expected name to every registered
 * BluetoothDeviceFoundHandler. The scan runs until deviceSelected or stopScanningLeDevice stops
 * it, and the latter also tells every handler that no device was found. mActivity and
 * mBluetoothAdapter are set only by findAndConnect, so the callback and deviceSelected depend on
 * it having run first. Several interface methods return fixed empty or zero values.
 */
package com.torledor.misa.core.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.widget.Toast;

import com.torledor.misa.core.contracts.dal.IMeasurementDal;
import com.torledor.misa.core.contracts.services.IBluetoothService;

import java.util.ArrayList;
import java.util.UUID;

import javax.inject.Inject;

/**
 * Class BluetoothBLE2Service
 *
 * Bluetooth service for the newer BLE.
 */
public class BluetoothBLE2Service implements IBluetoothService {
    /**
     * Null until findAndConnect obtains an adapter. stopScanningLeDevice checks for null, and
     * deviceSelected needs it already set.
     */
    private BluetoothAdapter mBluetoothAdapter;
    private boolean mScanning;
    /**
     * Kept so the scan callback can post its work to this activity's UI thread.
     */
    private Activity mActivity;
    private BluetoothDevice mDevice;

    private static final int REQUEST_ENABLE_BT = 1;
    private static final long SCAN_PERIOD = 100000;
    /**
     * Every handler receives every matching device and every deviceNotFound call.
     */
    private final ArrayList<BluetoothDeviceFoundHandler> deviceFoundHandlers= new ArrayList<BluetoothDeviceFoundHandler>();

    private BluetoothLEServiceHelper mBluetoothLeService;

    @Inject
    public BluetoothBLE2Service() {
    }

    /**
     * Initializes Bluetooth system and starts scanning.
     *
     * @param activity  context for handling the bluetooth
     */
    @Override
    public void findAndConnect(Activity activity) {
        // Must be set before the scan starts, because the scan callback reads it.
        mActivity = activity;
        new Handler();

        // Use this check to determine whether BLE is supported on the device.  Then you can
        // selectively disable BLE-related features.
        if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            Toast.makeText(activity, "BLE not supported.", Toast.LENGTH_SHORT).show();
        } else {
            // Initializes a Bluetooth adapter.  For API level 18 and above, get a reference to
            // BluetoothAdapter through BluetoothManager.
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();

            // Checks if Bluetooth is supported on the device.
            if (mBluetoothAdapter == null) {
                Toast.makeText(activity, "Bluetooth not supported.", Toast.LENGTH_SHORT).show();
            } else if (!mBluetoothAdapter.isEnabled()) {
                // No scan can start while Bluetooth is off, so the user and every handler are told
                // so instead.
                Toast.makeText(activity, "Bluetooth not enabled.", Toast.LENGTH_SHORT).show();
                for (BluetoothDeviceFoundHandler handler : deviceFoundHandlers) {
                    handler.deviceNotFound();
                }
            } else {
                // No timeout is set here, so the scan continues until deviceSelected or
                // stopScanningLeDevice stops it.
                scanLeDevice(true);
            }
        }
    }

    /**
     * Starts or stops the BLE scanner.
     *
     * @param enable    Boolean
     *                  true starts the scanner; false stops the scanner
     */
    private void scanLeDevice(final boolean enable) {
        // The same callback instance is passed to start and stop, because stopLeScan identifies
        // the scan by the callback that started it.
        if (enable) {
            mScanning = true;
            mBluetoothAdapter.startLeScan(mLeScanCallback);
        } else {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Device scan callback.
     */
    private final BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
                    // Posting with runOnUiThread means handlers always run on the activity's main
                    // thread, whatever thread delivers the scan result.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            for(BluetoothDeviceFoundHandler handler : deviceFoundHandlers) {
                                // Devices with a null name are skipped. Repeated reports of one
                                // device are not filtered, so a handler can receive it more than
                                // once.
                                if(device.getName() != null && device.getName().equals("Torledor")){
                                    handler.deviceFound(device);
                                }
                            }
                        }
                    });
                }
            };

    /**
     * Add a BluetoothDeviceFoundHandler instance to the list of device found handlers.
     *
     * @param handler BluetoothDeviceFoundHandler
     */
    @Override
    public void addDeviceFoundHandler(BluetoothDeviceFoundHandler handler)
    {
        // Duplicates are allowed, so adding the same handler twice makes it get each call twice.
        deviceFoundHandlers.add(handler);
    }

    /**
     * Returns an empty list of devices.
     *
     * @param activity  context for handling the bluetooth
     */
    @Override
    public String[] findAndReturn(Activity activity) {
        // Returns a new empty array on each call, never null.
        return new String[]{};
    }

    /**
     * Stops Bluetooth BLE scan
     */
    @Override
    public void stopScanningLeDevice() {
        mScanning = false;
        // Before findAndConnect, or when BLE is unsupported, only the flag changes and no handler
        // is told anything.
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            for(BluetoothDeviceFoundHandler handler : deviceFoundHandlers) {
                mBluetoothAdapter.cancelDiscovery();
                // Each handler is told deviceNotFound even if a matching device was reported
                // earlier.
                handler.deviceNotFound();
            }
        }
    }


    /**
     * Selects device.
     */
    @Override
    public void deviceSelected(BluetoothDevice selectedDevice) {
        // Only stores the chosen device and stops scanning; no connection is opened here.
        mBluetoothAdapter.cancelDiscovery();
        mDevice = selectedDevice;

        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        mScanning = false;

    }

    /**
     * Get measurement data for the device.
     *
     * @param activity  context for handling the bluetooth
     * @param bluetoothDevice user selected device
     */
    @Override
    public IMeasurementDal getMeasurementData(Activity activity, BluetoothDevice bluetoothDevice){
        // The device is stored, but the returned object gives 0 from every getter and ignores
        // every setter, whatever device is passed.
        mDevice = bluetoothDevice;
        return new IMeasurementDal() {
            public int getType() {
                return 0;
            }

            public void setType(int type) {
            }

            public int getEnd_of_event() {
                return 0;
            }

            public void setEnd_of_event(int end_of_event) {
            }

            public double getMax_speed() {
                return 0;
            }

            public void setMax_speed(double max_speed) {

            }

            public double getMax_speed_fft_id() {
                return 0;
            }

            public void setMax_speed_fft_id(double max_speed_fft_id) {

            }

            public double getLocal_speed() {
                return 0;
            }

            public void setLocal_speed(double local_speed) {

            }

            public double getLocal_speed_fft_id() {
                return 0;
            }

            public void setLocal_speed_fft_id(double local_speed_fft_id) {

            }

            public double getFirst_fft_id() {
                return 0;
            }

            public void setFirst_fft_id(double first_fft_id) {

            }

            public double getLast_fft_id() {
                return 0;
            }

            public void setLast_fft_id(double last_fft_id) {

            }

            public double getNumber_of_valid_ffts() {
                return 0;
            }

            public void setNumber_of_valid_ffts(double number_of_valid_ffts) {

            }
        };
    }

    /**
     * Get nordic version
     *
     * @param bluetoothLeService helper instance
     */
    public boolean getNordicVersion(BluetoothLEServiceHelper bluetoothLeService){
        // Returns false only for a null helper. First it enables TX notification on characteristic
        // 1AB00003 of the measurement service, then writes the same two bytes as the same-named
        // BlhostService method to 1AB00002, and returns true once writeData is called.
        if(bluetoothLeService == null) return false;

        bluetoothLeService.enableTXNotification(
                UUID.fromString(
                        "1AB00001-9607-4349-9145-A748CB457636"),
                UUID.fromString(
                        "1AB00003-9607-4349-9145-A748CB457636"));
        byte[] bytes = new byte[]{0x03, 0x01};
        BluetoothGattService measurement = bluetoothLeService.getGattService(
                UUID.fromString(
                        "1AB00001-9607-4349-9145-A748CB457636"));
        BluetoothGattCharacteristic measurement_characteristic = measurement.getCharacteristic(
                UUID.fromString(
                        "1AB00002-9607-4349-9145-A748CB457636"));
        measurement_characteristic.setValue(bytes);
        bluetoothLeService.writeData(measurement_characteristic);
        return true;
    }

    @Override
    public int getBatteryLevel(Activity activity, BluetoothDevice device)
    {
        // Always 0, for any activity or device.
        return 0;
    }
}
