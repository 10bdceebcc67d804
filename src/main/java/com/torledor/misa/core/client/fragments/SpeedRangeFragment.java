/*
 * Lets the user choose one of two speed range codes and marks the stored code with a checkmark
 * image. A tap saves the choice, sends the device parameters and returns to the previous screen.
 * The static getSelectedSpeedRange also gives SettingsFragment the label for the stored code.
 */
package com.torledor.misa.core.client.fragments;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torledor.misa.core.Helper.Constants;
import com.torledor.misa.core.R;
import com.torledor.misa.core.bluetooth.BluetoothLEServiceHelper;
import com.torledor.misa.core.client.activities.MainActivityInterface;

public class SpeedRangeFragment extends  BaseFragment{

    private View mRootView;
    private SharedPreferences mSettings;

    /**
     * Codes stored under "speedRange"; 1 is also the default read on both screens.
     */
    private static final int low = 1;
    private static final int high = 2;

    /**
     * Any code other than 2, including 0 or an unset value, gives "low".
     */
    public static  String getSelectedSpeedRange(int selected) {
        String result;
        switch (selected) {
            case low:
                result = "low";
                break;
            case high:
                result = "high";
                break;
            default:
                result = "low";
                break;
        }
        return result;
    }

    /**
     * Tints the icon white only when GeneralApp is set; otherwise the layout's own colour stays.
     */
    private void setColor(ImageView icon) {
        if (Constants.GeneralApp) {
            icon.setColorFilter(Color.WHITE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_speed_range, container, false);

        mSettings = getActivity().getSharedPreferences("TorledorPrefs", 0);
        int selected = mSettings.getInt("speedRange", 1);

        ImageView low_image = (ImageView) mRootView.findViewById(R.id.low_image);
        ImageView high_image = (ImageView) mRootView.findViewById(R.id.high_image);

        setColor(low_image);
        setColor(high_image);


        // Only the matching image is made visible here; an unknown code makes none visible.
        switch (selected) {
            case low:
                low_image.setVisibility(View.VISIBLE);
                break;
            case high:
                high_image.setVisibility(View.VISIBLE);
                break;
        }

        int[] ids = {R.id.low, R.id.high};

        for(int id : ids){
            TextView textView = (TextView)mRootView.findViewById(id);
            // Copied into a final local so each anonymous listener captures its own row id.
            final int id_for_switch = id;
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences.Editor editor = mSettings.edit();
                    // Stays 0 only for an id outside the two bound in the loop, which cannot reach
                    // this listener.
                    int selected = 0;
                    if(id_for_switch == R.id.low){
                        selected = low;
                    } else if(id_for_switch == R.id.high){
                        selected = high;
                    }
                    editor.putInt("speedRange", selected);
                    editor.commit();

                    // Unlike the unit picker, a range change goes to the device straight away
                    // whenever the Bluetooth helper exists.
                    BluetoothLEServiceHelper bluetoothLEServiceHelper = ((MainActivityInterface) getActivity()).getBluetoothService();
                    if (bluetoothLEServiceHelper != null) {
                        bluetoothLEServiceHelper.sendDefaultParameters(mSettings);
                    }
                    // Going back pops this fragment, so the settings screen is rebuilt and shows
                    // the new range.
                    getActivity().onBackPressed();
                }
            });
        }

        setUpFonts();

        return mRootView;
    }

    /**
     * Loads the regular font asset once and applies it to both row labels.
     */
    private void setUpFonts() {

        int[] ids = {R.id.low, R.id.high};
        Typeface typeFace =
                Typeface.createFromAsset(getActivity().getAssets(), "fonts/TitilliumWeb-Regular.ttf");
        for (int id : ids) {
            TextView textView = (TextView) mRootView.findViewById(id);
            textView.setTypeface(typeFace);
        }

    }


}
