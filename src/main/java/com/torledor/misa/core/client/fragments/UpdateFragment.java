/*
 * Dialog that asks the user to start a device update and, on confirmation, replaces itself with a
 * non-cancelable BleFragment dialog for the given device. newInstance stores the update kind and
 * device address as arguments, onCreate reads them back, and the confirm button passes them on.
 * dfuDOne then forwards the completion signal to that BleFragment.
 */
package com.torledor.misa.core.client.fragments;

import android.app.Dialog;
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
import android.widget.TextView;

import com.torledor.misa.core.Helper.Constants;
import com.torledor.misa.core.R;

public class UpdateFragment extends DialogFragment{

    private boolean isUpdateForNordic;
    private View mRootView;
    /**
     * Set only when the confirm button creates the BLE dialog; null until then, which dfuDOne
     * checks.
     */
    private BleFragment mBleFragment;
    private String mDeviceAddress;



    /**
     * Values travel through the arguments bundle so they survive the fragment being recreated by
     * the system; onCreate reads them back.
     */
    public static UpdateFragment newInstance(boolean isUpdateForNordic, String device_address) {

        UpdateFragment fragment = new UpdateFragment();
        Bundle args = new Bundle();
        args.putBoolean("isUpdateForNordic", isUpdateForNordic);
        args.putString("device_address", device_address);
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The transparent window background lets only the layout's own shape show. The title
        // feature is requested here because a window accepts feature requests only before its
        // content is set.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments the flag stays false and the address null, which leads to the
        // non-Nordic branch.
        if (getArguments() != null) {
            isUpdateForNordic = getArguments().getBoolean("isUpdateForNordic");
            mDeviceAddress = getArguments().getString("device_address");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_update, container, false);
        setUpFonts();

        TextView connect = (TextView) mRootView.findViewById(R.id.connect);
        connect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // This dialog is closed first. The BleFragment is then shown through the
                // activity's framework fragment manager under the tag "dialog", and any exception
                // while creating or showing it is caught and dropped, leaving only the dismissal.
                dismiss();
                if(isUpdateForNordic){
                    try {
                        mBleFragment = BleFragment.newInstance(true, mDeviceAddress);
                        // Non-cancelable so Back and taps outside cannot close it.
                        mBleFragment.setCancelable(false);
                        mBleFragment.show(getActivity().getFragmentManager(), "dialog");
                    } catch (Exception e) {
                    }
                }
                else{
                    try {
                        mBleFragment = BleFragment.newInstance(false, mDeviceAddress);
                        mBleFragment.setCancelable(false);
                        mBleFragment.show(getActivity().getFragmentManager(), "dialog");
                    } catch (Exception e) {
                    }
                }
            }
        });

        ImageView torledor_icon = (ImageView) mRootView.findViewById(R.id.torledor_icon);
        setColor(torledor_icon);

        return mRootView;
    }

    /**
     * Has no effect unless the confirm button has already created the BLE dialog.
     */
    public void dfuDOne(){
        if(mBleFragment!=null){
            mBleFragment.dfuDone();
        }
    }

    private void setColor(ImageView icon) {
        /**
         * The general app shows the icon tinted black.
         */
        if (Constants.GeneralApp) {
            icon.setColorFilter(Color.BLACK);
        }
    }

    /**
     * Must run after mRootView is inflated; the title and button use the semi-bold face and the
     * message the regular one.
     */
    private void setUpFonts() {

        TextView welcome = (TextView) mRootView.findViewById(R.id.welcome);
        TextView no_connected = (TextView) mRootView.findViewById(R.id.no_connected);
        TextView connect = (TextView) mRootView.findViewById(R.id.connect);

        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/TitilliumWeb-SemiBold.ttf");
        welcome.setTypeface(typeFace);
        connect.setTypeface(typeFace);
        typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/TitilliumWeb-Regular.ttf");
        no_connected.setTypeface(typeFace);
    }

}
