/*
 * Toggles four preferences shared with the pitch flow screens: "pitch_type", "pitch_zone",
 * "pitch_results" and "ball_in_play". onCreateView sets each indicator image from the stored
 * value, with a missing value counting as on, and then attaches one click listener per label. A
 * click reads the current state from the image's visibility rather than from the preferences,
 * flips it and writes the new value at once. Image and stored value therefore stay in step as long
 * as only this screen changes them.
 */
package com.torledor.misa.core.client.fragments;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torledor.misa.core.R;

/**
 * Settings screen that turns each pitch flow step on or off. The image shows whether a step is on,
 * and its state is written to "TorledorPrefs".
 */
public class PitchScreens extends BaseFragment {

    private View mRootView;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        mRootView = inflater.inflate(R.layout.fragment_pitch_screens, container, false);

        setUpFonts();

        // Mode 0 is Context.MODE_PRIVATE; the same file name is read by the pitch location and
        // pitch result screens.
        SharedPreferences settings = getActivity().getSharedPreferences("TorledorPrefs", 0);

        final ImageView pitch_type_img = (ImageView) mRootView.findViewById(R.id.pitch_type_img);
        final ImageView pitch_zone_img = (ImageView) mRootView.findViewById(R.id.pitch_zone_img);
        final ImageView pitch_results_img = (ImageView) mRootView.findViewById(R.id.pitch_results_img);
        final ImageView ball_in_play_img = (ImageView) mRootView.findViewById(R.id.ball_in_play_img);

        // Default true matches those screens' reads of "pitch_results" and "ball_in_play", so with
        // no stored values every step shows as on.
        if(settings.getBoolean("pitch_type", true)){
            pitch_type_img.setVisibility(View.VISIBLE);
        }else{
            pitch_type_img.setVisibility(View.GONE);
        }

        if(settings.getBoolean("pitch_zone", true)){
            pitch_zone_img.setVisibility(View.VISIBLE);
        }else{
            pitch_zone_img.setVisibility(View.GONE);
        }

        if(settings.getBoolean("pitch_results", true)){
            pitch_results_img.setVisibility(View.VISIBLE);
        }else{
            pitch_results_img.setVisibility(View.GONE);
        }

        if(settings.getBoolean("ball_in_play", true)){
            ball_in_play_img.setVisibility(View.VISIBLE);
        }else{
            ball_in_play_img.setVisibility(View.GONE);
        }

        // The same four ids as setUpFonts; each must be a TextView.
        final int[] ids = {R.id.pitch_type, R.id.pitch_zone, R.id.pitch_results, R.id.ball_in_play};

        for (int key : ids) {

            TextView textView = (TextView) mRootView.findViewById(key);
            // Copy of the loop's id, captured by the listener, which compares it below to know
            // which row it serves.
            final int id_for_switch = key;

            textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click opens a new editor, and commit writes the single change
                    // synchronously before the handler returns.
                    SharedPreferences settings = getActivity().getSharedPreferences("TorledorPrefs", 0);
                    SharedPreferences.Editor editor = settings.edit();

                    if(id_for_switch == R.id.pitch_type){
                        // Looked up again by id; this is the same view found in onCreateView.
                        final ImageView pitch_type_img = (ImageView) mRootView.findViewById(R.id.pitch_type_img);

                        // GONE means off, so a hidden image turns on; any other visibility is
                        // treated as on and turns off.
                        if(pitch_type_img.getVisibility() == View.GONE){
                            pitch_type_img.setVisibility(View.VISIBLE);
                            editor.putBoolean("pitch_type", true);
                            editor.commit();
                        }else{
                            pitch_type_img.setVisibility(View.GONE);
                            editor.putBoolean("pitch_type", false);
                            editor.commit();
                        }
                    }else if(id_for_switch == R.id.pitch_zone){
                        final ImageView pitch_zone_img = (ImageView) mRootView.findViewById(R.id.pitch_zone_img);

                        if(pitch_zone_img.getVisibility() == View.GONE){
                            pitch_zone_img.setVisibility(View.VISIBLE);
                            editor.putBoolean("pitch_zone", true);
                            editor.commit();
                        }else{
                            pitch_zone_img.setVisibility(View.GONE);
                            editor.putBoolean("pitch_zone", false);
                            editor.commit();
                        }
                    }else if(id_for_switch == R.id.pitch_results){
                        final ImageView pitch_results_img = (ImageView) mRootView.findViewById(R.id.pitch_results_img);

                        if(pitch_results_img.getVisibility() == View.GONE){
                            pitch_results_img.setVisibility(View.VISIBLE);
                            editor.putBoolean("pitch_results", true);
                            editor.commit();
                        }else{
                            pitch_results_img.setVisibility(View.GONE);
                            editor.putBoolean("pitch_results", false);
                            editor.commit();
                        }
                    }else if(id_for_switch == R.id.ball_in_play){
                        final ImageView ball_in_play_img = (ImageView) mRootView.findViewById(R.id.ball_in_play_img);

                        if(ball_in_play_img.getVisibility() == View.GONE){
                            ball_in_play_img.setVisibility(View.VISIBLE);
                            editor.putBoolean("ball_in_play", true);
                            editor.commit();
                        }else{
                            ball_in_play_img.setVisibility(View.GONE);
                            editor.putBoolean("ball_in_play", false);
                            editor.commit();
                        }
                    }
                }
            });

        }

        return mRootView;
    }

    private void setUpFonts() {

        final int[] ids = {R.id.pitch_type, R.id.pitch_zone, R.id.pitch_results, R.id.ball_in_play};
        // Only the four labels get the Regular font; the indicator images are left unchanged.
        Typeface typeFace =  Typeface.createFromAsset(getActivity().getAssets(),"fonts/TitilliumWeb-Regular.ttf");

        for (int key : ids) {
            TextView textView = (TextView) mRootView.findViewById(key);
            textView.setTypeface(typeFace);
        }
    }

}
