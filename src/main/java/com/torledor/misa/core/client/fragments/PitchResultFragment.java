/*
 * Lets the user pick the outcome of a pitch, then ends or continues the pitch flow. Every outcome
 * row is a LinearLayout whose child at index 1 is the label TextView, and a click stores that
 * label's text as "pitch_result" in the activity's measurement object. The eleven rows in ids save
 * the object, clear the back stack and open a new measurement screen. The ball-in-play row goes on
 * to the game result screen when its preference is on. getSelectedDrawable turns a stored label
 * back into its icon.
 */
package com.torledor.misa.core.client.fragments;

import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torledor.misa.core.R;
import com.torledor.misa.core.client.activities.MainActivityInterface;

import java.util.HashMap;

public class PitchResultFragment extends BaseFragment {

    private View mRootView;

    /**
     * Read by the ball-in-play listener to choose the next screen.
     */
    private SharedPreferences mSettings;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_pitch_result, container, false);

        mSettings = getActivity().getSharedPreferences("TorledorPrefs", 0);

        // The ball_in_play row is kept out of this list because it gets a different listener;
        // setUpFonts styles it separately.
        final int[] ids = {R.id.called_strike, R.id.swing_and_miss, R.id.struck_out_looking, R.id.strucke_out_swinging, R.id.foul_ball,
                R.id.ball, R.id.walk, R.id.intentional_ball, R.id.intentional_walk, R.id.hit_by_pitch, R.id.balk};


        for (int key : ids) {

            LinearLayout ly = (LinearLayout) mRootView.findViewById(key);
            // Each row gets its own listener instance from the factory method; they all behave the
            // same, since the label is read from the clicked view.
            ly.setOnClickListener(OnPitchResultListener());
        }

        LinearLayout ball_in_play = (LinearLayout) mRootView.findViewById(R.id.ball_in_play);
        ball_in_play.setOnClickListener(OnBallInPlayResultListener());

        setUpFonts(ids);

        return mRootView;
    }

    private void setUpFonts(int[] ids) {

        Typeface typeFace =  Typeface.createFromAsset(getActivity().getAssets(),"fonts/TitilliumWeb-Bold.ttf");

        for (int key : ids) {

            LinearLayout ly = (LinearLayout) mRootView.findViewById(key);

            // Index 1 must hold the label TextView in every row, the same child the click
            // listeners read.
            TextView textView = (TextView)ly.getChildAt(1);
            textView.setTypeface(typeFace);

        }

        LinearLayout ball_in_play = (LinearLayout) mRootView.findViewById(R.id.ball_in_play);

        TextView textView = (TextView)ball_in_play.getChildAt(1);
        textView.setTypeface(typeFace);
    }

    private View.OnClickListener OnPitchResultListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MeasurementFragment nextFrag = new MeasurementFragment();

                //Save the pitch result into measurement object
                LinearLayout ly = (LinearLayout)view;
                TextView tv = (TextView) ly.getChildAt(1);

                ((MainActivityInterface) getActivity()).updateMeasurementObject("pitch_result", tv.getText().toString());
                ((MainActivityInterface) getActivity()).saveMeasurementObject();

                // Saving comes before the pop. popBackStack with a null name and
                // POP_BACK_STACK_INCLUSIVE removes every back stack entry, so the new measurement
                // screen starts a fresh history.
                getActivity().getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                getActivity().getFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, nextFrag)
                        .addToBackStack(null)
                        .commit();
            }
        };
    }

    private View.OnClickListener OnBallInPlayResultListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Save the pitch result into measurement object
                LinearLayout ly = (LinearLayout)v;
                TextView tv = (TextView) ly.getChildAt(1);

                ((MainActivityInterface) getActivity()).updateMeasurementObject("pitch_result", tv.getText().toString());

                // Unset defaults to true. On the game result path nothing is saved here; the
                // object is saved only when the flow ends on this screen.
                if(mSettings.getBoolean("ball_in_play", true)){

                    //Go to game result
                    GameResultFragment nextFrag= new GameResultFragment();

                    getActivity().getFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, nextFrag)
                            .addToBackStack(null)
                            .commit();
                }else{

                    //Go back to measurement
                    MeasurementFragment nextFrag = new MeasurementFragment();

                    ((MainActivityInterface) getActivity()).saveMeasurementObject();
                    getActivity().getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                    getActivity().getFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, nextFrag)
                            .addToBackStack(null)
                            .commit();
                }


            }
        };
    }

    /**
     * Maps a label text to its drawable, or returns null when key matches none of the twelve
     * strings. Keys are the app's resolved string resources, so a lookup succeeds only when the
     * stored text equals one of them in the current locale. The map is rebuilt on every call.
     */
    public static Drawable getSelectedDrawable(Context context, String key){
        HashMap<String, Integer> resources = new HashMap<String, Integer>();
        resources.put(context.getResources().getString(R.string.called_strike), R.drawable.called_strike);
        resources.put(context.getResources().getString(R.string.swing_and_miss), R.drawable.swing_and_miss);
        resources.put(context.getResources().getString(R.string.sol), R.drawable.strike_out_looking);
        resources.put(context.getResources().getString(R.string.sow), R.drawable.struck_out_swinging);
        resources.put(context.getResources().getString(R.string.fp), R.drawable.foul_ball);
        resources.put(context.getResources().getString(R.string.ball), R.drawable.ball);
        resources.put(context.getResources().getString(R.string.walk), R.drawable.walk);
        resources.put(context.getResources().getString(R.string.intentional_ball), R.drawable.intentional_ball);
        resources.put(context.getResources().getString(R.string.intentional_walk), R.drawable.intentional_walk);
        resources.put(context.getResources().getString(R.string.hbp), R.drawable.hit_by_pitch);
        resources.put(context.getResources().getString(R.string.balk), R.drawable.balk);
        resources.put(context.getResources().getString(R.string.bip), R.drawable.ball_in_play);

        return resources.containsKey(key) ? ContextCompat.getDrawable(context, resources.get(key)) : null;

    }

}
