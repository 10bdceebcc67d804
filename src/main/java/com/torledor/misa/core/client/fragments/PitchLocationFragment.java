/*
 * Records where the user taps on a pitch diagram and routes to the next step of the pitch flow. A
 * pre-draw listener stores the view's measured size once. The click handler divides the tap
 * position by that size, marks whether the point lies in the central box and writes three fields
 * to the activity's measurement object. It then picks the next screen from the "pitch_results" and
 * "ball_in_play" preferences.
 */
package com.torledor.misa.core.client.fragments;

import android.app.FragmentManager;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.torledor.misa.core.R;
import com.torledor.misa.core.client.activities.MainActivityInterface;
import com.torledor.misa.core.client.view.DrawingPitchLocationView;

public class PitchLocationFragment extends BaseFragment {

    private View mRootView;
    /**
     * Measured size of the pitch image, captured in the first pre-draw pass; both are 0 until
     * then.
     */
    private int finalHeight;
    private int finalWidth;
    private SharedPreferences mSettings;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_pitch_location, container, false);

        mSettings = getActivity().getSharedPreferences("TorledorPrefs", 0);

        final DrawingPitchLocationView imageView = (DrawingPitchLocationView) mRootView.findViewById(R.id.image_pitch_location);
        ViewTreeObserver vto = imageView.getViewTreeObserver();

        vto.addOnPreDrawListener(new  ViewTreeObserver.OnPreDrawListener() {
            public  boolean onPreDraw() {
                // Removed at once so the size is recorded only on the first pass; returning true
                // lets that pass go on to draw.
                imageView.getViewTreeObserver().removeOnPreDrawListener(this);
                finalHeight = imageView.getMeasuredHeight();
                finalWidth = imageView.getMeasuredWidth();

                return true;
            }
        });

        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                float[] positions = ((DrawingPitchLocationView) v).getPositions();

                // Touch position relative to the view size
                float pitchZoneX =  positions[0] / (float) finalWidth;
                float pitchZoneY =  positions[1] / (float) finalHeight;

                boolean isInnerPitchZone = false;

                // The inner zone is the middle half horizontally and the middle 60% vertically.
                // Example: on a 400 by 500 view, a tap at (150, 250) gives 0.375 and 0.5, which is
                // inside, while a tap at (150, 50) gives Y 0.1, which is outside. Before the first
                // pre-draw the divisor is 0, giving Infinity or NaN, which fails every bound.
                if(pitchZoneX >= 0.25 && pitchZoneX <= 0.75 && pitchZoneY >= 0.2 && pitchZoneY <= 0.8){
                    isInnerPitchZone = true;
                }

                ((MainActivityInterface) getActivity()).updateMeasurementObject("inInnerPitchZone", isInnerPitchZone);
                ((MainActivityInterface) getActivity()).updateMeasurementObject("pitchZoneX", pitchZoneX);
                ((MainActivityInterface) getActivity()).updateMeasurementObject("pitchZoneY", pitchZoneY);


                // Unset preferences default to true, so by default the result screen comes next.
                // With results off, ball_in_play decides between the game result screen and
                // finishing the measurement.
                if(mSettings.getBoolean("pitch_results", true)){
                    PitchResultFragment nextFrag= new PitchResultFragment();

                    getActivity().getFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, nextFrag)
                            .addToBackStack(null)
                            .commit();

                }else{ //Go to game!

                    if(mSettings.getBoolean("ball_in_play", true)){

                        GameResultFragment nextFrag= new GameResultFragment();

                        getActivity().getFragmentManager().beginTransaction()
                                .replace(R.id.content_frame, nextFrag)
                                .addToBackStack(null)
                                .commit();

                    }else{
                        // Finishing path: the object is saved, the whole back stack is cleared,
                        // and then a fresh measurement screen is pushed.
                        MeasurementFragment nextFrag = new MeasurementFragment();

                        ((MainActivityInterface) getActivity()).saveMeasurementObject();
                        getActivity().getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                        getActivity().getFragmentManager().beginTransaction()
                                .replace(R.id.content_frame, nextFrag)
                                .addToBackStack(null)
                                .commit();

                    }
                }

            }
        });

        return mRootView;
    }

}
