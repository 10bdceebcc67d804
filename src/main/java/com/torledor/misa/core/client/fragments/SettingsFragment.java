/*
 * Builds the settings screen from values in the "TorledorPrefs" preferences. Each row opens a
 * sub-screen fragment that edits one value. Sub-screens replace this fragment in the content frame
 * on the back stack, so going back rebuilds this view and shows the saved values again. Two seek
 * bars edit minimum speeds directly: each stores a raw value when released and, depending on the
 * stored "continuous" flag, resends the device parameters through the activity's Bluetooth helper.
 * The Constants.GeneralApp flag decides which rows are shown and what range each seek bar covers.
 */
package com.torledor.misa.core.client.fragments;

import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torledor.misa.core.Helper.Constants;
import com.torledor.misa.core.R;
import com.torledor.misa.core.bluetooth.BluetoothLEServiceHelper;
import com.torledor.misa.core.client.activities.MainActivityInterface;

import java.util.Locale;

/**
 * Settings screen; every value is stored in the "TorledorPrefs" preferences, and changes to speed
 * settings are pushed to the connected device.
 */
public class SettingsFragment extends BaseFragment {

    /**
     * Inflated layout, set in onCreateView and read by every setup method and listener, so all of
     * them depend on the inflation having happened first.
     */
    private View mRootView;
    private SharedPreferences mSettings;
    /**
     * Single editor shared by both seek bar listeners; each write through it is committed straight
     * away.
     */
    private SharedPreferences.Editor mEditor;

    public SettingsFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // Needs mRootView already inflated, and each listed id must exist in the layout because
        // the lookup result is used without a null check.
        setUpFonts();

        // Mode 0 is private mode; every fragment here opens the same file name, so they all read
        // and write one set of values.
        mSettings = getActivity().getSharedPreferences("TorledorPrefs", 0);
        mEditor = mSettings.edit();


        // Stored unit code, 0 when unset; SpeedUnitFragment turns it into a label, for example
        // "mph" for code 0.
        int selected = mSettings.getInt("speedUnit", 0);
        TextView speed_unit_text = (TextView) mRootView.findViewById(R.id.speed_unit_text);
        speed_unit_text.setText(SpeedUnitFragment.getSelectedSpeedUnit(selected));

        TextView your_profile = (TextView) mRootView.findViewById(R.id.your_profile);
        your_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileFragment nextFrag = new ProfileFragment();
                // Replacing on the back stack lets Back return here; the view is then created
                // again, so every label reads the preferences anew.
                getActivity().getFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, nextFrag)
                        .addToBackStack(null)
                        .commit();
            }
        });

        TextView pitch_screen = (TextView) mRootView.findViewById(R.id.pitch_screens);


        // GeneralApp hides the pitch screens row with its border and shows the speed range row;
        // otherwise only the pitch row gets a click handler and the speed range views keep their
        // layout visibility.
        if(Constants.GeneralApp) {
            RelativeLayout pitchScreenContainer = (RelativeLayout)mRootView.findViewById(R.id.pitch_screens_button);
            pitchScreenContainer.setVisibility(View.GONE);
            View pitch_screen_border = mRootView.findViewById(R.id.pitch_screen_border);
            pitch_screen_border.setVisibility(View.GONE);

            TextView  speed_range_text = (TextView) mRootView.findViewById(R.id.speed_range_text);
            // Range code defaults to 1, which SpeedRangeFragment labels "low".
            speed_range_text.setText(SpeedRangeFragment.getSelectedSpeedRange(mSettings.getInt("speedRange", 1)));
            RelativeLayout speed_range_content = (RelativeLayout)mRootView.findViewById(R.id.speed_range_content);
            speed_range_content.setVisibility(View.VISIBLE);
            View speed_range_border = mRootView.findViewById(R.id.speed_range_border);
            speed_range_border.setVisibility(View.VISIBLE);

            speed_range_content.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SpeedRangeFragment nextFrag = new SpeedRangeFragment();
                    getActivity().getFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, nextFrag)
                            .addToBackStack(null)
                            .commit();
                }
            });


        }else {
            pitch_screen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PitchScreens nextFrag = new PitchScreens();
                    getActivity().getFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, nextFrag)
                            .addToBackStack(null)
                            .commit();
                }
            });

        }


        TextView speed_unit = (TextView) mRootView.findViewById(R.id.speed_unit);
        speed_unit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpeedUnitFragment nextFrag = new SpeedUnitFragment();
                getActivity().getFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, nextFrag)
                        .addToBackStack(null)
                        .commit();
            }
        });

        TextView measure_direction = (TextView) mRootView.findViewById(R.id.measure_direction);
        measure_direction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MeasureDirectionFragment nextFrag = new MeasureDirectionFragment();
                getActivity().getFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, nextFrag)
                        .addToBackStack(null)
                        .commit();
            }
        });

        // Both seek bars read mSettings, so these calls must come after the preferences are opened
        // above.
        setUpMinimumSpeed();
        setUpMinimumSpeedContinuous();

        TextView my_torledor = (TextView) mRootView.findViewById(R.id.my_torledor);
        my_torledor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyTorledorFragment nextFrag = new MyTorledorFragment();
                getActivity().getFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, nextFrag)
                        .addToBackStack(null)
                        .commit();

            }
        });


        return mRootView;
    }

    /**
     * Binds the continuous minimum speed bar, whose stored value runs from 40 to 150 (progress 0
     * to 110 plus an offset of 40). With the default of 50 the bar starts at progress 10, and for
     * unit code 0 the label shows 0.62137119223 × 50 ≈ 31, printed as "31 mph".
     */
    private void setUpMinimumSpeedContinuous() {
        final SeekBar seekBar = (SeekBar) mRootView.findViewById(R.id.seek_bar_continuous);
        // Tints the track with the app's seek bar colour and the thumb with white, both by
        // multiplying.
        seekBar.getProgressDrawable().setColorFilter(ResourcesCompat.getColor(getResources(), R.color.seekbar_color, null), PorterDuff.Mode.MULTIPLY);
        seekBar.getThumb().setColorFilter(ResourcesCompat.getColor(getResources(), android.R.color.white, null), PorterDuff.Mode.MULTIPLY);
        seekBar.setMax(110);
        // Progress is set before the listener is attached, so this initial value does not fire
        // onProgressChanged.
        seekBar.setProgress(mSettings.getInt("minSpeedContinuous", 50)-40);

        TextView speed_text = (TextView) mRootView.findViewById(R.id.speed_text_continuous);
        double speed = SpeedUnitFragment.getSpeed(mSettings.getInt("minSpeedContinuous", 50), mSettings.getInt("speedUnit", 0));
        String unit = SpeedUnitFragment.getSelectedSpeedUnit(mSettings.getInt("speedUnit", 0));
        // Locale.ENGLISH keeps the number format fixed across device locales, and %.0f rounds the
        // converted speed to a whole number.
        speed_text.setText(String.format(Locale.ENGLISH,"%.0f %s", speed, unit));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // starts at the current value so a touch without moving keeps it
            int progress_value = seekBar.getProgress() + 40;
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps progress back to the stored scale; for example, progress 60 gives 100.
                progress_value = progress+40;
                TextView speed_text = (TextView) mRootView.findViewById(R.id.speed_text_continuous);
                double speed = SpeedUnitFragment.getSpeed(progress_value, mSettings.getInt("speedUnit", 0));
                String unit = SpeedUnitFragment.getSelectedSpeedUnit(mSettings.getInt("speedUnit", 0));
                speed_text.setText(String.format(Locale.ENGLISH,"%.0f %s", speed, unit));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saved only on release, so dragging updates the label but not the preferences;
                // commit writes synchronously, before the parameters are read below.
                mEditor.putInt("minSpeedContinuous", progress_value);
                mEditor.commit();
                // Resends only while continuous mode is on; setUpMinimumSpeed uses the opposite
                // check, so each release updates the device for just one of the two values.
                if(mSettings.getBoolean("continuous",false)) {
                    BluetoothLEServiceHelper bluetoothLEServiceHelper = ((MainActivityInterface) getActivity()).getBluetoothService();
                    // A null helper means no service is available; the value stays saved and
                    // nothing is sent.
                    if (bluetoothLEServiceHelper != null) {
                        bluetoothLEServiceHelper.sendDefaultParameters(mSettings);
                    }
                }
            }
        });
    }

    /**
     * Binds the regular minimum speed bar. GeneralApp uses offset 8 and max 142 (values 8 to 150,
     * default 8); otherwise the offset is 25 and the max 125 (values 25 to 150, default 25). Both
     * ranges end at 150.
     */
    private void setUpMinimumSpeed() {
        final SeekBar seekBar = (SeekBar) mRootView.findViewById(R.id.seek_bar);
        seekBar.getProgressDrawable().setColorFilter(ResourcesCompat.getColor(getResources(), R.color.seekbar_color, null), PorterDuff.Mode.MULTIPLY);
        seekBar.getThumb().setColorFilter(ResourcesCompat.getColor(getResources(), android.R.color.white, null), PorterDuff.Mode.MULTIPLY);

        TextView speed_text = (TextView) mRootView.findViewById(R.id.speed_text);
        double speed;
        if(Constants.GeneralApp) {
            seekBar.setMax(142);
            // For example, a stored 20 in GeneralApp places the bar at progress 12.
            seekBar.setProgress(mSettings.getInt("minSpeed", 8)-8);
            speed = SpeedUnitFragment.getSpeed( mSettings.getInt("minSpeed", 8), mSettings.getInt("speedUnit", 0));
        }else {
            seekBar.setMax(125);
            seekBar.setProgress(mSettings.getInt("minSpeed", 25)-25);
            speed = SpeedUnitFragment.getSpeed(mSettings.getInt("minSpeed", 25), mSettings.getInt("speedUnit", 0));
        }


        String unit = SpeedUnitFragment.getSelectedSpeedUnit(mSettings.getInt("speedUnit", 0));
        speed_text.setText(String.format(Locale.ENGLISH,"%.0f %s", speed, unit));

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // starts at the current value so a touch without moving keeps it
            int progress_value = seekBar.getProgress() + (Constants.GeneralApp ? 8 : 25);
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Must match the offset used in the setup above, or each save would shift the
                // stored value.
                if(Constants.GeneralApp) {
                    progress_value = progress+ 8;
                }else {
                    progress_value = progress+ 25;
                }
                TextView speed_text = (TextView) mRootView.findViewById(R.id.speed_text);
                double speed = SpeedUnitFragment.getSpeed(progress_value, mSettings.getInt("speedUnit", 0));
                String unit = SpeedUnitFragment.getSelectedSpeedUnit(mSettings.getInt("speedUnit", 0));
                speed_text.setText(String.format(Locale.ENGLISH,"%.0f %s", speed, unit));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mEditor.putInt("minSpeed", progress_value);
                mEditor.commit();
                // Resends only while continuous mode is off, the counterpart of the check in
                // setUpMinimumSpeedContinuous.
                if(!mSettings.getBoolean("continuous",false)) {
                    BluetoothLEServiceHelper bluetoothLEServiceHelper = ((MainActivityInterface) getActivity()).getBluetoothService();
                    if (bluetoothLEServiceHelper != null) {
                        bluetoothLEServiceHelper.sendDefaultParameters(mSettings);
                    }
                }
            }
        });
    }

    /**
     * Loads the regular font asset once and applies it to each settings label; each id must
     * resolve to a TextView in fragment_settings, since the cast and call have no null check.
     */
    private void setUpFonts() {
        int[] ids = {R.id.your_profile, R.id.speed_unit, R.id.speed_range,R.id.speed_range_text, R.id.speed_unit_text, R.id.speed_range_text, R.id.pitch_screens, R.id.measure_direction, R.id.minimum_speed, R.id.minimum_speed_continuous, R.id.speed_text_continuous, R.id.speed_range, R.id.speed_text , R.id.speed_text, R.id.my_torledor};
        Typeface typeFace =
                Typeface.createFromAsset(getActivity().getAssets(), "fonts/TitilliumWeb-Regular.ttf");
        for(int id : ids){
            TextView textView = (TextView)mRootView.findViewById(id);
            textView.setTypeface(typeFace);
        }
    }

}
