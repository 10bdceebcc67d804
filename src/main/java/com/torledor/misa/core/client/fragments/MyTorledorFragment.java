/*
 * Shows information about the Bluetooth device the activity has selected, and opens firmware
 * update dialogs. When a device is selected, onCreateView fills the two version fields and the
 * address from the activity, registers the fragment as device-info client and asks for the name.
 * Each callback then shows its decoded text and requests the next read, so values arrive in the
 * order name, manufacturer, model, firmware revision, hardware revision. The two update buttons
 * stay hidden until the id row is tapped enough times, and each one opens a BleFragment only when
 * a network is connected. onDestroyView unregisters the client.
 */
package com.torledor.misa.core.client.fragments;

import android.bluetooth.BluetoothDevice;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.torledor.misa.core.R;
import com.torledor.misa.core.bluetooth.BluetoothLEServiceHelper;
import com.torledor.misa.core.client.activities.MainActivityInterface;
import com.torledor.misa.core.contracts.services.IBluetoothLEServiceHelper;

import java.io.UnsupportedEncodingException;

public class MyTorledorFragment extends BaseFragment implements IBluetoothLEServiceHelper.DeviceInfoCallbacks {

    /**
     * Root of the inflated layout; every lookup and every UI-thread update below goes through it.
     */
    private View mRootView;
    /**
     * Set only when a device is selected; the read callbacks use it to request the next value in
     * the chain.
     */
    private BluetoothLEServiceHelper bluetoothLEServiceHelper;
    /**
     * Tap counter for the id row, starting at 1. It lives on the fragment rather than the view, so
     * taps counted before a view is recreated still count afterwards.
     */
    private int update_buttons_clicked = 1;
    
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {                
        mRootView = inflater.inflate(R.layout.fragment_my_torledor, container, false);
        setUpFonts();

        final LinearLayout id_container =  (LinearLayout) mRootView.findViewById(R.id.id_container);

        // Repeated taps on the id row reveal the firmware update buttons
        id_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update_buttons_clicked++;
                // With the start value 1, taps one to four raise it to 2 through 5, and the fifth
                // tap makes it 6, the first value above 5.
                if(update_buttons_clicked > 5){
                    RelativeLayout update_buttons = (RelativeLayout) mRootView.findViewById(R.id.update_buttons);
                    update_buttons.setVisibility(View.VISIBLE);
                }
            }
        });

        // The cast requires the hosting activity to implement MainActivityInterface.
        final BluetoothDevice bluetoothDevice = ((MainActivityInterface) getActivity()).getSelectedDevice();

        if(bluetoothDevice == null){
            // Toast no device
            Toast.makeText(getActivity(), "No device connected!", Toast.LENGTH_SHORT).show();
        }else{
            this.bluetoothLEServiceHelper = ((MainActivityInterface) getActivity()).getBluetoothService();

            // Only the name read is started here; the manufacturer, model, firmware and hardware
            // reads follow from the callbacks.
            if (bluetoothLEServiceHelper != null) {
                bluetoothLEServiceHelper.registerDeviceInfoClient(this);
                bluetoothLEServiceHelper.getTorledorNameInfo();
            }

            // Index 0 feeds the nordic field and index 1 the freescale field, so the array needs
            // at least two entries.
            String[] versions = ((MainActivityInterface) getActivity()).getVersions();

            TextView nordic_version = (TextView)  mRootView.findViewById(R.id.nordic_version);
            nordic_version.setText(versions[0]);
            TextView freescale_version = (TextView)  mRootView.findViewById(R.id.freescale_version);
            freescale_version.setText(versions[1]);

            TextView id = (TextView)  mRootView.findViewById(R.id.id);
            id.setText(bluetoothDevice.getAddress());

            TextView nordic_update = (TextView)  mRootView.findViewById(R.id.nordic_update);
            nordic_update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The network check runs on each tap, not once at view creation, so a
                    // connection made later is honoured.
                    if(!isNetworkAvailable()){
                        Toast.makeText(getActivity(), "Internet connection is required for update.", Toast.LENGTH_LONG).show();
                    }else{

                        try {
                            BleFragment bleFragment;
                            // The first argument is true for this button and false for the
                            // freescale button; both pass the selected device's address.
                            bleFragment = BleFragment.newInstance(true, bluetoothDevice.getAddress(), true);
                            bleFragment.show(getFragmentManager(), "dialog");
                        } catch (Exception e) {
                        }
                    }
                }
            });

            TextView freescale_update = (TextView)  mRootView.findViewById(R.id.freescale_update);
            freescale_update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(!isNetworkAvailable()){
                        Toast.makeText(getActivity(), "Internet connection is required for update.", Toast.LENGTH_LONG).show();
                    }else{

                        try {
                            BleFragment bleFragment;
                            bleFragment = BleFragment.newInstance(false, bluetoothDevice.getAddress(), true);
                            bleFragment.show(getFragmentManager(), "dialog");
                        } catch (Exception e) {
                        }
                    }
                }
            });

        }

        return mRootView;
    }

    /**
     * Unregisters from the service, so a read that answers after the screen is gone reaches no
     * detached fragment; onCreateView registers again and restarts the reads.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (bluetoothLEServiceHelper != null) {
            bluetoothLEServiceHelper.registerDeviceInfoClient(null);
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getActivity().getSystemService(getActivity().CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when no network is active; that case and a present but
        // unconnected network both give false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    private void setUpFonts() {
        // Every id in both arrays must name a TextView in fragment_my_torledor, since each lookup
        // is cast without a check.
        final int[] ids = {R.id.device_name_txt, R.id.nordic_update, R.id.freescale_update, R.id.manufacturer_txt,
                R.id.model_txt, R.id.hardware_version_txt,
                R.id.nordic_version_txt, R.id.freescale_version_txt, R.id.id_txt};

        // The first list receives SemiBold and the second list the Regular font below.
        final int[] ids_regular = {R.id.device_name, R.id.manufacturer,R.id.model,R.id.hardware_version,R.id.nordic_version,
                                    R.id.freescale_version, R.id.id};
        // Each font is loaded once and shared by all views in its list.
        Typeface typeFace =  Typeface.createFromAsset(getActivity().getAssets(),"fonts/TitilliumWeb-SemiBold.ttf");

        for (int key : ids) {
            TextView textView = (TextView) mRootView.findViewById(key);
            textView.setTypeface(typeFace);
        }

        typeFace =  Typeface.createFromAsset(getActivity().getAssets(),"fonts/TitilliumWeb-Regular.ttf");
        for (int key : ids_regular) {
            TextView textView = (TextView) mRootView.findViewById(key);
            textView.setTypeface(typeFace);
        }

    }

    @SuppressWarnings("ResourceType")
    @Override
    public void returnedDeviceInfoManufacturerData(byte[] manu) {
        try {
            // Bytes from the device are decoded as UTF-8, and only the finished String is captured
            // by the Runnable.
            final String manufacturer = new String(manu, "UTF-8");

            // The view is changed through runOnUiThread so the update happens on the main thread,
            // whatever thread delivers the callback.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView manufacturer_value = (TextView) mRootView.findViewById(R.id.manufacturer);
                    manufacturer_value.setText(manufacturer);
                }
            });

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Requested after the try block, so the model read still starts if decoding fails.
        bluetoothLEServiceHelper.getTorledorModelNumberInfo();
    }

    @SuppressWarnings("ResourceType")
    @Override
    public void returnedDeviceNameData(byte[] deviceNameByte) {
        try {
            final String name = new String(deviceNameByte, "UTF-8");

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView name_value = (TextView) mRootView.findViewById(R.id.device_name);
                    name_value.setText(name);
                }
            });

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The name is the first value received; asking for the manufacturer here continues the
        // chain.
        bluetoothLEServiceHelper.getTorledorManufacturerInfo();
    }

    @SuppressWarnings("ResourceType")
    @Override
    public void returnedDeviceInfoModelNumberData(byte[] modelNumberByte) {
        try {
            final String model = new String(modelNumberByte, "UTF-8");

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView model_value = (TextView) mRootView.findViewById(R.id.model);
                    model_value.setText(model);
                }
            });

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Starts the firmware revision read, whose callback passes straight on to the hardware
        // revision.
        bluetoothLEServiceHelper.getTorledorFirmwareRevisionInfo();
    }

    @Override
    public void returnedDeviceInfoFirmwareRevisionData(byte[] firmwareByte) {
        // firmwareByte is not shown anywhere; this callback only moves the chain on.
        bluetoothLEServiceHelper.getScouteeaHrdwareRevisionInfo();
    }

    @SuppressWarnings("ResourceType")
    @Override
    public void returnedDeviceInfoHardwareRevisionData(byte[] modelHardwareRevisionByte) {
        // Last link in the chain: nothing further is requested after the hardware revision is
        // shown.
        try {
            final String hardware = new String(modelHardwareRevisionByte, "UTF-8");

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView hardware_value = (TextView) mRootView.findViewById(R.id.hardware_version);
                    hardware_value.setText(hardware);
                }
            });

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }
}
