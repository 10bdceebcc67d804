/*
 * Lets the user pick the outcome of a play from sixteen option rows and stores it on the current
 * measurement. Each option is a LinearLayout whose child at index 1 is a TextView. That text is
 * the value written under "game_result" through the activity's MainActivityInterface, and it is
 * also the key getSelectedDrawable uses to find the matching icon. After saving, the screen clears
 * the back stack and shows a fresh MeasurementFragment.
 */
package com.torledor.misa.core.client.fragments;

import android.app.FragmentManager;
import android.content.Context;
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

public class GameResultFragment extends BaseFragment {

    private View mRootView;

    public GameResultFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_game_result, container, false);

        // Every id here must name a LinearLayout whose second child is a TextView, because both
        // the font setup and the click handler cast getChildAt(1).
        int[] list_of_options = new int[] {
                R.id.fly_out,
                R.id.fly_out_foul,
                R.id.pop_out,
                R.id.pop_out_foul,
                R.id.oaf,
                R.id.bunt_hit,
                R.id.bunt_fly_out,
                R.id.bunt_strikeout,
                R.id.single_hit,
                R.id.double_hit,
                R.id.triple_hit,
                R.id.in_the_park_homerun,
                R.id.home_run,
                R.id.double_home_run,
                R.id.triple_home_run,
                R.id.grand_slam
        };

        for (int option_id : list_of_options) {
            LinearLayout ly = (LinearLayout)mRootView.findViewById(option_id);
            // Each option gets its own listener; all of them behave the same and read the label
            // from the tapped view.
            ly.setOnClickListener(OnGameResultListener());
        }

        //Set fonts for all textviews
        setUpFonts(list_of_options);

        return mRootView;
    }

    /**
     * Maps a result label back to its icon by comparing it with the localized string resources, so
     * the text must equal a resource string exactly; any other text, or null, gives null.
     */
    public static Drawable getSelectedDrawable(Context context, String text) {
        HashMap<String, Integer> resources = new HashMap<>();
        resources.put(context.getResources().getString(R.string.out_at_1st_n), R.drawable.oaf);
        resources.put(context.getResources().getString(R.string.fly_out_n), R.drawable.fly_out);
        resources.put(context.getResources().getString(R.string.fly_out_foul_n), R.drawable.fly_out_foul);
        resources.put(context.getResources().getString(R.string.pop_out_n), R.drawable.pop_out);
        resources.put(context.getResources().getString(R.string.pop_out_foul_n), R.drawable.pop_out_foul);
        resources.put(context.getResources().getString(R.string.bunt_hit_n), R.drawable.bount_hit);
        resources.put(context.getResources().getString(R.string.bunt_fly_out_n), R.drawable.bount_fly_out);
        resources.put(context.getResources().getString(R.string.bunt_strikeout_n), R.drawable.bunt_strikeout);
        resources.put(context.getResources().getString(R.string.single_hit_n), R.drawable.single_hit);
        resources.put(context.getResources().getString(R.string.double_hit_n), R.drawable.double_hit);
        resources.put(context.getResources().getString(R.string.triple_hit_n), R.drawable.triple_hit);
        resources.put(context.getResources().getString(R.string.in_the_park_nhome_run), R.drawable.in_the_park_home_run);
        resources.put(context.getResources().getString(R.string.home_run_n), R.drawable.home_run);
        resources.put(context.getResources().getString(R.string.double_home_nrun), R.drawable.double_home_run);
        resources.put(context.getResources().getString(R.string.triple_home_nrun), R.drawable.triple_home_run);
        resources.put(context.getResources().getString(R.string.grand_slam_n), R.drawable.grand_slam);

        // The table is rebuilt on every call, and only a matching entry is turned into a Drawable.
        return resources.containsKey(text) ? ContextCompat.getDrawable(context, resources.get(text)) : null;
    }

    /**
     * Applies the bold font to each option's label; it needs an attached activity for the asset
     * manager.
     */
    private void setUpFonts(int[] list_of_options) {
        //Set bold font
        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/TitilliumWeb-Bold.ttf");

        for (int id : list_of_options) {
            LinearLayout layout = (LinearLayout) mRootView.findViewById(id);

            TextView textView = (TextView) layout.getChildAt(1);
            textView.setTypeface(typeFace);
        }
    }

    private android.view.View.OnClickListener OnGameResultListener() {
        return new android.view.View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MeasurementFragment nextFrag= new MeasurementFragment();

                //Get the game result option
                LinearLayout layout = (LinearLayout) view;
                // The label read here is the same string getSelectedDrawable later matches; it is
                // written into the measurement before saveMeasurementObject runs.
                TextView textView = (TextView) layout.getChildAt(1);

                ((MainActivityInterface)getActivity()).updateMeasurementObject("game_result", textView.getText().toString());

                ((MainActivityInterface)getActivity()).saveMeasurementObject();

                // Pops the whole framework back stack, including the first entry, so Back from the
                // measurement screen does not return to this picker.
                getActivity().getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

                // The new MeasurementFragment is then added as the only entry on the emptied back
                // stack.
                getActivity().getFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, nextFrag)
                        .addToBackStack(null)
                        .commit();
            }
        };
    }
}
