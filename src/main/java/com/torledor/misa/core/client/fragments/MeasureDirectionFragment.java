/*
 * Lets the user choose which direction of movement is measured and stores the choice in
 * "TorledorPrefs" under "measure_direction". onCreateView marks the saved choice with its check
 * image and wires the three text rows. A tap saves the new value, sends the default parameters
 * through the Bluetooth helper when the activity provides one, and closes the screen.
 */
package com.torledor.misa.core.client.fragments;

import android.content.Context;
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

public class MeasureDirectionFragment extends BaseFragment {

    private View mRootView;

    public MeasureDirectionFragment() {
        // Required empty public constructor
    }

    /**
     * Stored values: 0 means both directions, 1 approaching and -1 outgoing.
     */
    private static final int both_direction = 0;
    private static final int approaching = 1;
    private static final int outgoing = -1;

    private SharedPreferences mSettings;

    /**
     * Tints the image white only when Constants.GeneralApp is set; otherwise the drawable keeps
     * its own colours.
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
        mRootView = inflater.inflate(R.layout.fragment_measure_direction, container, false);

        mSettings = getActivity().getSharedPreferences("TorledorPrefs", Context.MODE_PRIVATE);

        //Check the current measure direction
        ImageView approaching_image = (ImageView)mRootView.findViewById(R.id.approaching_img);
        ImageView outgoing_image = (ImageView)mRootView.findViewById(R.id.outgoing_img);
        ImageView both_directions_image = (ImageView)mRootView.findViewById(R.id.both_directions_img);
        setColor(approaching_image);
        setColor(outgoing_image);
        setColor(both_directions_image);

        // Defaults to 0, so with nothing saved the both-directions mark is shown.
        int selected = mSettings.getInt("measure_direction", 0);

        // Only the saved choice's image is made visible; a value other than 0, 1 or -1 shows no
        // mark.
        switch (selected){
            case approaching:
                approaching_image.setVisibility(View.VISIBLE);
                break;
            case outgoing:
                outgoing_image.setVisibility(View.VISIBLE);
                break;
            case both_direction:
                both_directions_image.setVisibility(View.VISIBLE);
                break;
        }

        //Set OnClick listener

        final int[] list_of_ids = new int[] {
                R.id.approaching,
                R.id.outgoing,
                R.id.both_directions
        };

        for (int id : list_of_ids) {
            TextView textView = (TextView)mRootView.findViewById(id);

            // Copied into a final local so the anonymous listener captures this iteration's id.
            final int id_for_switch = id;

            textView.setOnClickListener(new android.view.View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SharedPreferences settings = getActivity().getSharedPreferences("TorledorPrefs", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();

                    // Starts at both directions, which also covers an id that none of the branches
                    // match.
                    int selected = both_direction;

                    if (id_for_switch == R.id.approaching) {
                        selected = approaching;
                    } else if (id_for_switch == R.id.outgoing) {
                        selected = outgoing;
                    } else if (id_for_switch == R.id.both_directions) {
                        selected = both_direction;
                    }

                    editor.putInt("measure_direction", selected);
                    // commit writes synchronously, so the settings handed to the Bluetooth helper
                    // below already hold the new direction.
                    editor.commit();


                    BluetoothLEServiceHelper bluetoothLEServiceHelper = ((MainActivityInterface)getActivity()).getBluetoothService();
                    // Without a helper the choice is only saved here.
                    if (bluetoothLEServiceHelper != null) {
                        bluetoothLEServiceHelper.sendDefaultParameters(mSettings);
                    }


                    // Closes the screen once the choice is saved.
                    getActivity().onBackPressed();
                }
            });
        }

        setUpFonts();

        return mRootView;
    }

    private void setUpFonts() {
        // The same three ids as the click setup, each given the regular font.
        final int[] list_of_ids = new int[] {
                R.id.approaching,
                R.id.outgoing,
                R.id.both_directions
        };

        //Create regular font and set to all textview elements belonging to the list
        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/TitilliumWeb-Regular.ttf");

        for (int id : list_of_ids) {
            TextView textView = (TextView)mRootView.findViewById(id);
            textView.setTypeface(typeFace);
        }
    }
}
