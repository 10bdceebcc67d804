/*
 * Lets the user pick a pitch type from nine labelled rows and then moves on to the next step of
 * the measurement flow. Tapping a row passes that row's label text to the host activity under
 * "pitch_type". The next screen is chosen from three boolean switches in the "TorledorPrefs" file,
 * checked in this order: "pitch_zone", "pitch_results", "ball_in_play". When all three are off,
 * the activity saves the measurement, the back stack is cleared and the measurement screen opens.
 */
package com.torledor.misa.core.client.fragments;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torledor.misa.core.R;
import com.torledor.misa.core.client.activities.MainActivityInterface;

public class PitchTypeFragment extends BaseFragment {

    private View mRootView;
    /**
     * Set in onCreateView before any listener can fire, and read again on every click, so each tap
     * sees the switch values as they are at that moment.
     */
    private SharedPreferences mSettings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mRootView = inflater.inflate(R.layout.fragment_pitch_type, container,
                false);

        // Mode 0 is private mode; the same "TorledorPrefs" file must be read here as where the step
        // switches are written.
        mSettings = getActivity().getSharedPreferences("TorledorPrefs", 0);

        // setUpFonts looks its views up through mRootView, so it must run after the inflate above.
        setUpFonts();

        LinearLayout fastball = (LinearLayout) mRootView.findViewById(R.id.pitch_type_fastball);
        LinearLayout sinker = (LinearLayout) mRootView.findViewById(R.id.pitch_type_sinker);
        LinearLayout cutter = (LinearLayout) mRootView.findViewById(R.id.pitch_type_cutter);
        LinearLayout changeup = (LinearLayout) mRootView.findViewById(R.id.pitch_type_changeup);
        LinearLayout splitter = (LinearLayout) mRootView.findViewById(R.id.pitch_type_splitter);
        LinearLayout forkball = (LinearLayout) mRootView.findViewById(R.id.pitch_type_forkball);
        LinearLayout knuckleball = (LinearLayout) mRootView.findViewById(R.id.pitch_type_knuckelbar);
        LinearLayout curveball = (LinearLayout) mRootView.findViewById(R.id.pitch_type_curveball);
        LinearLayout slider = (LinearLayout) mRootView.findViewById(R.id.pitch_type_slider);

        // Each call returns a new listener, but none of them keeps any state; the clicked view
        // alone decides which pitch is recorded, so all nine behave the same.
        fastball.setOnClickListener(onPitchTypeClickListener());
        sinker.setOnClickListener(onPitchTypeClickListener());
        cutter.setOnClickListener(onPitchTypeClickListener());
        changeup.setOnClickListener(onPitchTypeClickListener());
        splitter.setOnClickListener(onPitchTypeClickListener());
        forkball.setOnClickListener(onPitchTypeClickListener());
        knuckleball.setOnClickListener(onPitchTypeClickListener());
        curveball.setOnClickListener(onPitchTypeClickListener());
        slider.setOnClickListener(onPitchTypeClickListener());

        return mRootView;
    }

    private void setUpFonts() {
        TextView fastball = (TextView)mRootView.findViewById(R.id.txt_fastball);
        TextView sinker = (TextView)mRootView.findViewById(R.id.txt_sinker);
        TextView cutter = (TextView)mRootView.findViewById(R.id.txt_cutter);
        TextView changeup = (TextView)mRootView.findViewById(R.id.txt_changeup);
        TextView splitter = (TextView)mRootView.findViewById(R.id.txt_splitter);
        TextView forkball = (TextView)mRootView.findViewById(R.id.txt_forkball);
        TextView knuckleball = (TextView)mRootView.findViewById(R.id.txt_knuckleball);
        TextView curveball = (TextView)mRootView.findViewById(R.id.txt_curveball);
        TextView slider = (TextView)mRootView.findViewById(R.id.txt_slider);

        Typeface typeFace=Typeface.createFromAsset(getActivity().getAssets(),"fonts/TitilliumWeb-Bold.ttf");
        fastball.setTypeface(typeFace);
        sinker.setTypeface(typeFace);
        cutter.setTypeface(typeFace);
        changeup.setTypeface(typeFace);
        splitter.setTypeface(typeFace);
        forkball.setTypeface(typeFace);
        knuckleball.setTypeface(typeFace);
        curveball.setTypeface(typeFace);
        slider.setTypeface(typeFace);
    }

    private View.OnClickListener onPitchTypeClickListener() {
        return new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Each row must be a LinearLayout whose second child (index 1) is the label
                // TextView, or these casts throw ClassCastException; the label text shown to the
                // user is exactly what gets stored.
                LinearLayout layout = (LinearLayout) view;
                TextView textView = (TextView) layout.getChildAt(1);

                // The host activity must implement MainActivityInterface; otherwise this cast
                // throws ClassCastException.
                final MainActivityInterface mainActivity = (MainActivityInterface) getActivity();

                mainActivity.updateMeasurementObject("pitch_type", textView.getText().toString());

                // A missing key counts as true, so with no saved settings a tap always opens
                // PitchLocationFragment. Example: with pitch_zone false and pitch_results unset,
                // the second branch opens PitchResultFragment.
                if(mSettings.getBoolean("pitch_zone", true)) {
                    PitchLocationFragment nextFrag = new PitchLocationFragment();
                    getActivity().getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.content_frame, nextFrag)
                            .addToBackStack(null)
                            .commit();
                } else if(mSettings.getBoolean("pitch_results", true)) {
                    PitchResultFragment nextFrag = new PitchResultFragment();
                    getActivity().getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.content_frame, nextFrag)
                            .addToBackStack(null)
                            .commit();
                } else if(mSettings.getBoolean("ball_in_play", true)) {
                    GameResultFragment nextFrag = new GameResultFragment();
                    getActivity().getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.content_frame, nextFrag)
                            .addToBackStack(null)
                            .commit();
                } else {
                    // This branch runs only when all three switches are false, so the pitch is
                    // complete here and is saved before any screen change.
                    MeasurementFragment nextFrag = new MeasurementFragment();

                    mainActivity.saveMeasurementObject();

                    // A null name with the inclusive flag removes every back stack entry. The pop
                    // and the replace below are queued in that order, so the measurement screen
                    // ends up alone on the stack.
                    getActivity().getFragmentManager()
                            .popBackStack(null, getActivity().getFragmentManager().POP_BACK_STACK_INCLUSIVE);

                    getActivity().getFragmentManager()
                            .beginTransaction()
                            .replace(R.id.content_frame, nextFrag)
                            .addToBackStack(null)
                            .commit();
                }
            }
        };
    }
}
