/*
 * Shows a dialog that lists nearby devices found by a search the activity runs. Creating the view
 * asks the activity to start searching. addDevice feeds each found device into a list adapter that
 * lives as long as the fragment, and dismissing the dialog tells the activity it closed. Until the
 * first device arrives, a searching panel is shown in place of the list.
 */
package com.torledor.misa.core.client.fragments;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torledor.misa.core.Helper.Constants;
import com.torledor.misa.core.R;
import com.torledor.misa.core.client.activities.MainActivityInterface;
import com.torledor.misa.core.client.adapters.TorledorDevicesAdapter;

import java.util.ArrayList;

public class TorledorListFragment extends DialogFragment {

    private TorledorDevicesAdapter torledorDevicesAdapter;
    private View mRootView;

    public TorledorListFragment() {
        // Required empty public constructor
    }


    /**
     * Factory that attaches an empty argument bundle; no arguments are read here.
     */
    public static TorledorListFragment newInstance() {
        TorledorListFragment fragment = new TorledorListFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Window features must be requested before the dialog gets its content view, which
        // DialogFragment sets after this method returns.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the layout's own drawing visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // getActivity() is null once detached, so the interface call throws NullPointerException;
        // the catch lets dismissal finish without notifying the activity.
        try {
            MainActivityInterface mainActivityInterface = (MainActivityInterface) getActivity();
            mainActivityInterface.onTorledorDeviceDialogDissmiss();
        }catch (NullPointerException e){

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_torledor_list, container, false);

        TextView searching = (TextView) mRootView.findViewById(R.id.searching);
        Typeface typeFace =
                Typeface.createFromAsset(getActivity().getAssets(), "fonts/TitilliumWeb-Bold.ttf");
        searching.setTypeface(typeFace);

        ImageView large_torledor = (ImageView) mRootView.findViewById(R.id.large_torledor);
        setColor(large_torledor);


        // The adapter is created once and outlives view recreation, so devices found earlier stay
        // listed.
        if (torledorDevicesAdapter == null) {
            ArrayList<BluetoothDevice> devices = new ArrayList<>();
            torledorDevicesAdapter = new TorledorDevicesAdapter(getContext(), R.layout.torledor_dialog_item, devices);
        }
        ListView listView = (ListView) mRootView.findViewById(R.id.torledor_list);
        listView.setAdapter(torledorDevicesAdapter);

        // Starts a search each time the view is created; the activity must implement
        // MainActivityInterface or this cast throws.
        MainActivityInterface mainActivityInterface = (MainActivityInterface) getActivity();
        mainActivityInterface.searchTorledorDevices();

        return mRootView;
    }

    /**
     * Tints the large icon black only in GeneralApp.
     */
    private void setColor(ImageView icon) {
        if (Constants.GeneralApp) {
            icon.setColorFilter(Color.BLACK);
        }
    }

    public void addDevice(BluetoothDevice device) {
        // Ignores devices that arrive while the fragment is not added to an activity.
        if (isAdded()) {
            boolean is_added = false;
            // Deduplicates by Bluetooth address, so repeated scan results for one device give one
            // row; for example, two results with the same address leave the count at one.
            for (int i = 0; i < torledorDevicesAdapter.getCount(); i++) {
                if (torledorDevicesAdapter.getItem(i).getAddress().equals(device.getAddress())) {
                    is_added = true;
                }
            }
            if (!is_added) {
                // Swaps the searching panel for the list when the first new device arrives; later
                // calls set the same visibility again.
                LinearLayout searching = (LinearLayout) mRootView.findViewById(R.id.searching_main);
                searching.setVisibility(View.GONE);
                ListView listView = (ListView) mRootView.findViewById(R.id.torledor_list);
                listView.setVisibility(View.VISIBLE);
                torledorDevicesAdapter.add(device);
                torledorDevicesAdapter.notifyDataSetChanged();
            }
        }

    }
}
