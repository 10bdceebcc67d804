/*
 * Converts stored speeds into a display unit chosen by a numeric code and lets the user pick that
 * code from a list of rows. The static getSpeed and getSelectedSpeedUnit are the shared lookup
 * SettingsFragment uses for every speed label; both fall back to code 1 for unknown codes. A tap
 * stores the code under "speedUnit" and goes back, and no device parameters are sent from here.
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torledor.misa.core.Helper.Constants;
import com.torledor.misa.core.R;

public class SpeedUnitFragment extends BaseFragment{

    private View mRootView;

    /**
     * Unit codes stored under "speedUnit"; 0 is the default read everywhere.
     */
    private static final int mph = 0;
    private static final int kmh = 1;
    private static final int fps = 2;
    private static final int mps = 3;



    /**
     * Multipliers applied to a stored speed; code 1 uses 1, so stored values already are in that
     * unit.
     */
    private final static double KMH_QUOTIENT = 1;
    private static final double MPH_QUOTIENT = 0.62137119223;
    private static final double FPS_QUOTIENT =  0.911344;
    private static final double MPS_QUOTIENT =  0.27777777777;

    /**
     * Multiplies by the factor for the code. For example, 100 with code 3 gives 0.27777777777 ×
     * 100 ≈ 27.8, which SettingsFragment prints as "28 mps". Unknown codes leave the value
     * unchanged.
     */
    public static  double getSpeed(double speed,int selected) {
        double result;
        switch (selected) {
            case mph:
                result = MPH_QUOTIENT * speed;
                break;
            case kmh:
                result = KMH_QUOTIENT * speed;
                break;
            case fps:
                result = FPS_QUOTIENT * speed;
                break;
            case mps:
                result = MPS_QUOTIENT * speed;
                break;
            default:
                result = KMH_QUOTIENT * speed;
                break;
        }
        return result;
    }

    /**
     * Label for a code; unknown codes give "kmh", matching the factor that getSpeed falls back to.
     */
    public static  String getSelectedSpeedUnit(int selected) {
        String result;
        switch (selected) {
            case mph:
                result = "mph";
                break;
            case kmh:
                result = "kmh";
                break;
            case fps:
                result = "fps";
                break;
            case mps:
                result = "mps";
                break;
            default:
                result = "kmh";
                break;
        }
        return result;
    }

    private void setColor(ImageView icon) {
        if (Constants.GeneralApp) {
            icon.setColorFilter(Color.WHITE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_speed_unit, container, false);

        SharedPreferences settings = getActivity().getSharedPreferences("TorledorPrefs", 0);
        int selected = settings.getInt("speedUnit", 0);

        ImageView kmh_image = (ImageView) mRootView.findViewById(R.id.kmh_selected);
        ImageView mph_image = (ImageView) mRootView.findViewById(R.id.mph_selected);
        ImageView fps_image = (ImageView) mRootView.findViewById(R.id.fps_selected);
        ImageView mps_image = (ImageView) mRootView.findViewById(R.id.mps_selected);
        RelativeLayout fps_container = (RelativeLayout)mRootView.findViewById(R.id.fps_container);
        RelativeLayout mps_container = (RelativeLayout)mRootView.findViewById(R.id.mps_container);

        View fps_divider = mRootView.findViewById(R.id.fps_divider);
        View mps_divider = mRootView.findViewById(R.id.mps_divider);

        // Outside GeneralApp only codes 0 and 1 can be picked, so the rows and dividers for codes
        // 2 and 3 are hidden.
        if(!Constants.GeneralApp){
            fps_container.setVisibility(View.GONE);
            mps_container.setVisibility(View.GONE);
            fps_divider.setVisibility(View.GONE);
            mps_divider.setVisibility(View.GONE);
        }

        // White tint applies only in GeneralApp, as in the other pickers.
        setColor(kmh_image);
        setColor(mph_image);
        setColor(fps_image);
        setColor(mps_image);

        // Shows the checkmark for the stored code; an unknown code marks no row.
        switch (selected) {
            case mph:
                mph_image.setVisibility(View.VISIBLE);
                break;
            case kmh:
                kmh_image.setVisibility(View.VISIBLE);
                break;
            case fps:
                fps_image.setVisibility(View.VISIBLE);
                break;
            case mps:
                mps_image.setVisibility(View.VISIBLE);
                break;
        }

        int[] ids = {R.id.kmh, R.id.mph, R.id.fps, R.id.mps};

        for(int id : ids){
            TextView textView = (TextView)mRootView.findViewById(id);
            // Captured per iteration so each listener knows which row it belongs to.
            final int id_for_switch = id;
            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the same "TorledorPrefs" file the screen read when it was created.
                    SharedPreferences settings = getActivity().getSharedPreferences("TorledorPrefs", 0);
                    SharedPreferences.Editor editor = settings.edit();
                    // Stays 0, the first unit code, only if the id matched none of the four rows.
                    int selected = 0;
                    if (id_for_switch == R.id.kmh) {
                        selected = kmh;
                    } else if (id_for_switch == R.id.mph) {
                        selected = mph;
                    } else if (id_for_switch == R.id.fps) {
                        selected = fps;
                    } else if (id_for_switch == R.id.mps) {
                        selected = mps;
                    }
                    editor.putInt("speedUnit", selected);
                    // commit writes synchronously, so the settings screen rebuilt after going back
                    // reads the new code.
                    editor.commit();

                    getActivity().onBackPressed();
                }
            });
        }

        setUpFonts();

        return mRootView;
    }

    /**
     * Applies the regular font to all four row labels, including the rows hidden outside
     * GeneralApp.
     */
    private void setUpFonts() {

        int[] ids = {R.id.kmh, R.id.mph, R.id.fps, R.id.mps};
        Typeface typeFace =
                Typeface.createFromAsset(getActivity().getAssets(), "fonts/TitilliumWeb-Regular.ttf");
        for (int id : ids) {
            TextView textView = (TextView) mRootView.findViewById(id);
            textView.setTypeface(typeFace);
        }

    }
}
