package com.torledor.misa.core.client.fragments;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.torledor.misa.core.R;

/**
 * Dialog that asks the system to turn Bluetooth on; the activity gets the answer with request
 * code 2 in onActivityResult.
 */
public class EnableBluetoothFragment extends DialogFragment {
    private static final int REQUEST_ENABLE_BT = 2;

    public static EnableBluetoothFragment newInstance() {
        return new EnableBluetoothFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_enable_bluetooth, container, false);

        Button enable = (Button) rootView.findViewById(R.id.enable_bluetooth_button);
        enable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started through the activity so its request code reaches MainActivity unchanged.
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                getActivity().startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }
        });

        return rootView;
    }
}
