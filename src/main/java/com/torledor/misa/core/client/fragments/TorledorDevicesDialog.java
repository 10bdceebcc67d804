/*
 * Dialog that lists Bluetooth devices as they are reported through the IBluetoothService
 * found-device handler. onCreateDialog builds the adapter over an empty list, and each deviceFound
 * call appends a device and refreshes the list. deviceNotFound has no effect. The adapter is null
 * until onCreateDialog has run, so deviceFound must not be called before that.
 */
package com.torledor.misa.core.client.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.torledor.misa.core.R;
import com.torledor.misa.core.client.adapters.TorledorDevicesAdapter;
import com.torledor.misa.core.contracts.services.IBluetoothService;

import java.util.ArrayList;

public class TorledorDevicesDialog extends DialogFragment implements IBluetoothService.BluetoothDeviceFoundHandler {
    private TorledorDevicesAdapter torledorDevicesAdapter;

    public interface TorledorDevicesListener {
        void onTorledorDeviceClick(DialogFragment dialog);
    }

    @Override
    public void deviceFound(BluetoothDevice bluetoothDevice) {
        torledorDevicesAdapter.add(bluetoothDevice);
        torledorDevicesAdapter.notifyDataSetChanged();
    }

    @Override
    public void deviceNotFound() {
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // The parent is null because the AlertDialog supplies the container once the view is set
        // on the builder.
        View view = inflater.inflate(R.layout.torledor_dialog_layout, null);

        ListView listView = (ListView) view.findViewById(R.id.torledor_devices);

        ArrayList<BluetoothDevice> devices = new ArrayList<>();
        // The list starts empty and grows only through deviceFound.
        this.torledorDevicesAdapter = new TorledorDevicesAdapter(getContext(), R.layout.torledor_dialog_item, devices);
        listView.setAdapter(torledorDevicesAdapter);

        builder.setView(view);

        return builder.create();
    }
}
