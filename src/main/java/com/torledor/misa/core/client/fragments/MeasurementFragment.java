/*
 * Drives the speed-measuring screen: it loads or creates today's Training record for the selected
 * player through Parse, shows the day's best speed, average speed and measurement count, and
 * starts or stops a Bluetooth LE measurement through the activity's service helper. Readings
 * arrive as byte packets in updateClientWithMeasurementData, which decodes the speed and then
 * either saves it at once (continuous mode) or shows a yes/no panel so the user can accept it.
 * Accepting hands the speed to the activity and opens the first enabled question screen, or saves
 * and reloads this screen when none is enabled. All options live in one SharedPreferences file
 * that other screens also use. mTraining is filled only when the asynchronous training query
 * returns, so every handler that reads it depends on that query having finished.
 */
package com.torledor.misa.core.client.fragments;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import at.grabner.circleprogress.CircleProgressView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.torledor.misa.core.Helper.Constants;
import com.torledor.misa.core.Helper.HelperFunctions;
import com.torledor.misa.core.R;
import com.torledor.misa.core.bluetooth.BluetoothLEServiceHelper;
import com.torledor.misa.core.client.activities.MainActivity;
import com.torledor.misa.core.client.activities.MainActivityInterface;
import com.torledor.misa.core.contracts.models.PlayerData;
import com.torledor.misa.core.contracts.services.IBluetoothLEServiceHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Registered as the measurement client with the service helper when a measurement starts, so
 * decoded packets come back to updateClientWithMeasurementData on this instance.
 */
public class MeasurementFragment extends BaseFragment implements IBluetoothLEServiceHelper.MeasurementCallbacks {
    private View mRootView;
    /**
     * Gauge that spins while waiting for a reading and then shows the last speed as a fraction of
     * 400 raw units, expressed as a percentage.
     */
    private CircleProgressView circleProgressView;
    /**
     * Today's Training objects for the selected player; index 0 is the one new measurements and
     * recordings attach to. It stays null until the getTrainingObject callback runs.
     */
    private ArrayList<ParseObject> mTraining;
    /**
     * Decoded speed of the last finished single-mode reading, before unit conversion; the yes
     * button passes it on.
     */
    private double mSpeed;
    private PlayerData mPlayerData;
    /**
     * Posts the delayed re-spin in continuous mode. It is created lazily and cleared whenever
     * measuring stops, so a pending spin cannot restart the gauge afterwards.
     */
    private Handler progressHandler;
    private boolean measured = false;
    private ProgressDialog mDialog;
    private boolean dataReceived = false;
    private SharedPreferences mSettings;
    /**
     * Writes go through commit(), so each preference change is stored before the handler
     * continues.
     */
    private SharedPreferences.Editor mEditor;

    public MeasurementFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_measurement, container, false);

        // The preferences returned here are private to this application
        mSettings = getActivity().getSharedPreferences("TorledorPrefs", Context.MODE_PRIVATE);
        mEditor = mSettings.edit();

        // Settings are loaded first because the icons, buttons, unit labels and measurement code
        // below all read from them.
        boolean isconti = mSettings.getBoolean("continuous", false);
        String defaultDevice = mSettings.getString("default_device", "");

        // The continuous button starts highlighted when continuous mode is already stored,
        // matching the colour its click handler sets.
        if (isconti == true) {
            ImageView continuous = (ImageView) mRootView.findViewById(R.id.continuous);
            continuous.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent_dark));
        }

        // With no stored default device on Android versions below API 23, the purchase dialog is
        // offered after a short delay.
        if (defaultDevice.equals("") && Build.VERSION.SDK_INT < 23) {
            showBuyTorledorDialog();
        }

        // Resends the parameters built from the current settings each time the screen opens; this
        // is skipped while the activity has no service helper.
        BluetoothLEServiceHelper bluetoothLEServiceHelper = ((MainActivityInterface) getActivity()).getBluetoothService();
        if (bluetoothLEServiceHelper != null) {
            bluetoothLEServiceHelper.sendDefaultParameters(mSettings);
        }

        setUpFonts();
        // Starts the asynchronous training query. Its callback fills mTraining and the statistics
        // later, so nothing after this line may rely on mTraining.
        getTrainingObject();
        setUpProgressView();
        setUpPlayerData();

        ImageView go = ((ImageView) mRootView.findViewById(R.id.main_button));
        // The tag holds the drawable id of the current icon and is the only record of whether the
        // button is in go or stop state. setUpButtons casts it to int, so it must be set before
        // the first click.
        go.setTag(R.drawable.go);
        go.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.go));
        setColor(go);

        setUpIcons();
        setUpButtons();

        TextView measuring_text = (TextView) mRootView.findViewById(R.id.measurement_text);
        // Shows the unit name for the stored unit index; index 0 is used when none is stored.
        measuring_text.setText(SpeedUnitFragment.getSelectedSpeedUnit(mSettings.getInt("speedUnit", 0)));

        return mRootView;
    }

    private void showBuyTorledorDialog() {
        // Waits 3000 ms, then shows the dialog only if the fragment is still attached; any
        // exception while showing it is swallowed.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    try {
                        BuyTorledorFragment buyTorledorFragment = BuyTorledorFragment.newInstance();
                        buyTorledorFragment.show(((MainActivity) getActivity()).getSupportFragmentManager(), "dialog");
                    } catch (Exception e) {
                        //dialog cannot be shown
                    }
                }
            }
        }, 3000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-runs the training query on every resume, so the statistics are reloaded whenever the
        // screen comes back to the front.
        getTrainingObject();
    }

    private void setColor(ImageView imgView) {
        // Icons are tinted white only when the GeneralApp flag is set; otherwise their own colours
        // stay.
        if (Constants.GeneralApp) {
            imgView.setColorFilter(Color.WHITE);
        }
    }

    private void setUpIcons() {
        // Throw-type icons are wired only when GeneralApp is off. Exactly one of the two is
        // visible at a time.
        if (!Constants.GeneralApp) {
            final ImageView throw_type_hitting = (ImageView) mRootView.findViewById(R.id.throw_type_hitting);
            final ImageView throw_type_pitching = (ImageView) mRootView.findViewById(R.id.throw_type_pitching);

            // A stored value of 2 (also the default) shows the hitting icon; any other value shows
            // the pitching icon.
            int throw_type = mSettings.getInt("throw_type", 2);
            if (throw_type == 2) {
                throw_type_hitting.setVisibility(View.VISIBLE);
                throw_type_pitching.setVisibility(View.GONE);
            } else {
                throw_type_hitting.setVisibility(View.GONE);
                throw_type_pitching.setVisibility(View.VISIBLE);
            }

            // Both listeners run the same toggle, keyed on the hitting icon's visibility, so
            // tapping whichever icon is showing flips the type. Hitting visible means store 1 and
            // show pitching; otherwise store 2 and show hitting.
            throw_type_hitting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int hitting_visibility = throw_type_hitting.getVisibility();
                    if (hitting_visibility == View.VISIBLE) {
                        mEditor.putInt("throw_type", 1);
                        throw_type_hitting.setVisibility(View.GONE);
                        throw_type_pitching.setVisibility(View.VISIBLE);
                    } else {
                        mEditor.putInt("throw_type", 2);
                        throw_type_hitting.setVisibility(View.VISIBLE);
                        throw_type_pitching.setVisibility(View.GONE);
                    }
                    mEditor.commit();
                }
            });

            throw_type_pitching.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int hitting_visibility = throw_type_hitting.getVisibility();
                    if (hitting_visibility == View.VISIBLE) {
                        mEditor.putInt("throw_type", 1);
                        throw_type_hitting.setVisibility(View.GONE);
                        throw_type_pitching.setVisibility(View.VISIBLE);
                    } else {
                        mEditor.putInt("throw_type", 2);
                        throw_type_hitting.setVisibility(View.VISIBLE);
                        throw_type_pitching.setVisibility(View.GONE);
                    }
                    mEditor.commit();
                }
            });

        }
    }

    /**
     * The best speed comes synchronously from the Training objects' "best" fields. The average and
     * count come asynchronously from a query over all Measurement objects that point at those
     * trainings. Call it only after mTraining is set.
     */
    private void setUpMeasurementDataLocal(boolean fromCallback) {
        TextView textView_average_unit = (TextView) mRootView.findViewById(R.id.textView_average_unit);
        TextView textViewmaximal_num = (TextView) mRootView.findViewById(R.id.textViewmaximal_num);
        TextView textView_maximal_unit = (TextView) mRootView.findViewById(R.id.textView_maximal_unit);
        TextView countText = (TextView) mRootView.findViewById(R.id.textView_count_num);

        String unit = SpeedUnitFragment.getSelectedSpeedUnit(mSettings.getInt("speedUnit", 0));

        textView_average_unit.setText(unit);
        textView_maximal_unit.setText(unit);

        List<Integer> max = new ArrayList<>();
        int count = 0;

        // Collects each training's best; with several trainings on one day, the largest of them is
        // shown.
        for (int i = 0; i < mTraining.size(); i++) {
            max.add(mTraining.get(i).getInt("best"));
            count += mTraining.get(i).getInt("count");
        }

        int maximal = 0;
        // With an empty list the maximum stays 0, because Collections.max would throw
        // NoSuchElementException.
        if (max.size() > 0) {
            maximal = Collections.max(max);
        }
        // The raw integer is converted with the selected unit index, then rounded to a whole
        // number by %.0f.
        double maximal_united = SpeedUnitFragment.getSpeed(maximal, mSettings.getInt("speedUnit", 0));
        textViewmaximal_num.setText(String.format(Locale.ENGLISH, "%.0f", maximal_united));

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Measurement");
        // Reads the device's local store when offline, or when fromCallback is true, as it is
        // during the refresh after each continuous reading.
        if (!HelperFunctions.isNetworkAvailabel(getActivity()) ||
                fromCallback)
        {
            query.fromLocalDatastore();
        }
        query.whereContainedIn("training", mTraining);
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> measurements, ParseException e) {
                // On a query error the average and count views keep their previous text.
                if (e == null) {
                    int speed = 0;
                    for (ParseObject object : measurements) {
                        speed += object.getInt("speed");
                    }
                    TextView textView_average_num = (TextView) mRootView.findViewById(R.id.textView_average_num);
                    TextView textView_count_num = (TextView) mRootView.findViewById(R.id.textView_count_num);
                    // The count shown is the number of measurements returned, not the sum of the
                    // trainings' count fields.
                    textView_count_num.setText(String.format(Locale.ENGLISH, "%d", measurements.size()));
                    int average = 0;
                    if (measurements.size() > 0) {
                        // Integer division truncates before unit conversion: speeds 85, 90 and 92
                        // sum to 267, and 267 / 3 gives 89.
                        average = (speed / measurements.size());
                    }
                    double average_united = SpeedUnitFragment.getSpeed(average, mSettings.getInt("speedUnit", 0));
                    textView_average_num.setText(String.format(Locale.ENGLISH, "%.0f", average_united));
                }
            }
        });
    }

    /**
     * Normal refresh path, which may go to the server whenever the network is available.
     */
    private void setUpMeasurementData() {
        setUpMeasurementDataLocal(false);
    }

    private void setUpButtons() {
        ImageView button = (ImageView) mRootView.findViewById(R.id.main_button);
        setColor(button);
        // Toggles between starting and stopping a measurement, using the icon tag set in
        // onCreateView.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the activity reports no connection, only a toast appears and the button
                // state is left unchanged.
                boolean isConnected = ((MainActivityInterface) getActivity()).isConnected();
                if (isConnected) {
                    int tag = (int) view.getTag();
                    if (tag == R.drawable.go) {
                        // start rotate
                        circleProgressView.spin();
                        TextView measurementText = (TextView) mRootView.findViewById(R.id.measurement_text);

                        // Registers this fragment for packets and starts measuring; the gauge
                        // keeps spinning until a reading arrives.
                        getMeasurementData();

                        ((ImageView) view).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.stop));
                        view.setTag(R.drawable.stop);
                    } else {

                        // Stop branch: halts the device and pending spins, then resets the icon,
                        // tag, speed text, unit label and gauge to the idle state.
                        stopMeasurementData();
                        ((ImageView) view).setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.go));
                        view.setTag(R.drawable.go);
                        TextView measurement_text = (TextView) mRootView.findViewById(R.id.measurement_text);
                        TextView speed_text = (TextView) mRootView.findViewById(R.id.speed_text);
                        speed_text.setText(getString(R.string.intial_measurement));
                        measurement_text.setText(SpeedUnitFragment.getSelectedSpeedUnit(mSettings.getInt("speedUnit", 0)));
                        circleProgressView.setValue(0f);
                    }
                } else {
                    Toast.makeText(getActivity(), "Device not connected to Velomark", Toast.LENGTH_SHORT).show();
                }
            }
        });
        ImageView record = (ImageView) mRootView.findViewById(R.id.record);
        // Record button: sends the video parameters, stops any running measurement, and opens the
        // camera activity for today's training.
        record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                boolean isConnected = ((MainActivity) getActivity()).isConnected();
                if (!isConnected) {
                    Toast.makeText(getActivity(), "Device not connected to Velomark", Toast.LENGTH_SHORT).show();
                } else {
                    BluetoothLEServiceHelper bluetoothLEServiceHelper = ((MainActivityInterface) getActivity()).getBluetoothService();
                    if (bluetoothLEServiceHelper != null) {
                        bluetoothLEServiceHelper.sendDefaultVideoParameters(mSettings);
                    }

                    // Stops and resets the measurement UI before leaving, so no reading arrives
                    // while the camera screen is open.
                    stopMeasurementByEvent();
                    try {
                        //Start the activity used for recording
                        Intent intent = new Intent(getActivity(), Constants.CameraActivityClass);

                        Bundle b = new Bundle();
                        // The camera screen receives only the training's uuid string. If mTraining
                        // is still null, the NullPointerException lands in the catch below and
                        // asks the user to retry.
                        b.putString("training_uuid", mTraining.get(0).getString("uuid"));
                        intent.putExtras(b);
                        getActivity().startActivity(intent);
                    } catch (NullPointerException e) {
                        Toast.makeText(getActivity(),"Please wait for data to be downloaded from server. Try again.",Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

        ImageView next = (ImageView) mRootView.findViewById(R.id.yes);
        setColor(next);
        // Yes button: accepts the reading shown after a single-mode measurement.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BluetoothLEServiceHelper bluetoothLEServiceHelper = ((MainActivityInterface) getActivity()).getBluetoothService();

                {
                    // The service helper serves only as a connection check here. When present,
                    // mSpeed, rounded to whole raw units, goes to the activity together with
                    // today's first training.
                    if (bluetoothLEServiceHelper == null) {
                        Toast.makeText(getActivity(), "Device not connected to Velomark", Toast.LENGTH_SHORT).show();
                    } else if (mTraining == null) {
                        // Today's training has not loaded, or its query failed; as with the
                        // camera, the user is asked to try again and the reading stays shown.
                        Toast.makeText(getActivity(),"Please wait for data to be downloaded from server. Try again.",Toast.LENGTH_SHORT).show();
                    } else {

                        ((MainActivityInterface) getActivity()).newMeasurementObject(String.format(Locale.ENGLISH, "%.0f", mSpeed), mTraining.get(0));
                        // Questions are checked in a fixed order: pitch type, pitch zone, pitch
                        // results, then ball in play. Each defaults to enabled unless GeneralApp
                        // is set, and only the first enabled one is opened, with a back-stack
                        // entry.
                        boolean ask_pitch_type = mSettings.getBoolean("pitch_type", !Constants.GeneralApp);
                        if (ask_pitch_type) {
                            // go to next question
                            PitchTypeFragment nextFrag = new PitchTypeFragment();
                            getActivity().getFragmentManager().beginTransaction()
                                    .replace(R.id.content_frame, nextFrag)
                                    .addToBackStack(null)
                                    .commit();
                        } else {
                            boolean ask_pitch_zone = mSettings.getBoolean("pitch_zone", !Constants.GeneralApp);
                            if (ask_pitch_zone) {
                                // go to next question
                                PitchLocationFragment nextFrag = new PitchLocationFragment();
                                getActivity().getFragmentManager().beginTransaction()
                                        .replace(R.id.content_frame, nextFrag)
                                        .addToBackStack(null)
                                        .commit();
                            } else {
                                boolean ask_pitch_results = mSettings.getBoolean("pitch_results", !Constants.GeneralApp);
                                if (ask_pitch_results) {
                                    // go to next question
                                    PitchResultFragment nextFrag = new PitchResultFragment();
                                    getActivity().getFragmentManager().beginTransaction()
                                            .replace(R.id.content_frame, nextFrag)
                                            .addToBackStack(null)
                                            .commit();
                                } else {
                                    boolean ask_ball_in_play = mSettings.getBoolean("ball_in_play", !Constants.GeneralApp);
                                    if (ask_ball_in_play) {
                                        // ask game result
                                        GameResultFragment nextFrag = new GameResultFragment();
                                        getActivity().getFragmentManager().beginTransaction()
                                                .replace(R.id.content_frame, nextFrag)
                                                .addToBackStack(null)
                                                .commit();
                                    } else {
                                        // start measure again

                                        ((MainActivityInterface) getActivity()).saveMeasurementObject();
                                        // When no question is enabled, the measurement is saved
                                        // above and a fresh instance replaces this one. Popping
                                        // the whole back stack first stops entries piling up
                                        // across measurements.
                                        MeasurementFragment nextFrag = new MeasurementFragment();

                                        // clear history
                                        getActivity().getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                        getActivity().getFragmentManager().beginTransaction()
                                                .replace(R.id.content_frame, nextFrag)
                                                .addToBackStack(null)
                                                .commit();
                                    }
                                }

                            }

                        }

                    }
                }
            }
        });

        ImageView cancel = (ImageView) mRootView.findViewById(R.id.no);
        setColor(cancel);
        // Discards the shown reading: it resets the speed text, gauge and go icon, then swaps the
        // yes/no panel back to the start panel. Measuring was already stopped when the panel
        // appeared.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView speed_text = (TextView) mRootView.findViewById(R.id.speed_text);
                speed_text.setText(getString(R.string.intial_measurement));
                TextView measurementText = (TextView) mRootView.findViewById(R.id.measurement_text);

                circleProgressView.setValue(0f);

                RelativeLayout yes_no = (RelativeLayout) mRootView.findViewById(R.id.yes_no);
                RelativeLayout start = (RelativeLayout) mRootView.findViewById(R.id.start);

                ImageView go = ((ImageView) mRootView.findViewById(R.id.main_button));
                go.setTag(R.drawable.go);
                go.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.go));

                start.setVisibility(View.VISIBLE);
                yes_no.setVisibility(View.GONE);
            }
        });

        ImageView continuous = (ImageView) mRootView.findViewById(R.id.continuous);
        // Flips continuous mode, keeping the stored flag and the button highlight in step.
        continuous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The stored flag decides the direction, not the button's current background.
                if (mSettings.getBoolean("continuous", false) == true) {
                    // remove continuous mode
                    mEditor.putBoolean("continuous", false);
                    mEditor.commit();
                    view.setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.transparent));

                    BluetoothLEServiceHelper bluetoothLEServiceHelper = ((MainActivityInterface) getActivity()).getBluetoothService();
                    if (bluetoothLEServiceHelper != null) {
                        // Resends the parameters from the updated settings so the device sees the
                        // new mode; this is skipped without a service helper.
                        bluetoothLEServiceHelper.sendDefaultParameters(mSettings);
                    }

                } else {
                    // add continuous mode
                    mEditor.putBoolean("continuous", true);
                    mEditor.commit();
                    view.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.transparent_dark));

                    BluetoothLEServiceHelper bluetoothLEServiceHelper = ((MainActivityInterface) getActivity()).getBluetoothService();
                    if (bluetoothLEServiceHelper != null) {
                        bluetoothLEServiceHelper.sendDefaultParameters(mSettings);
                    }
                }

            }
        });
    }

    /**
     * Fills the player name and team labels. If no Parse user is logged in, it opens the login
     * screen instead.
     */
    private void setUpPlayerData() {
        TextView textView_player_name = (TextView) mRootView.findViewById(R.id.textView_player_name);
        TextView textView_player_group = (TextView) mRootView.findViewById(R.id.textView_player_group);

        ParseUser currentUser = ParseUser.getCurrentUser();
        if (currentUser != null) {
            // PlayerData is built once per fragment instance and reused on later calls.
            if (mPlayerData == null) {
                mPlayerData = new PlayerData(getActivity());
            }

            String full = mPlayerData.getFullname();
            textView_player_name.setText(full);
            textView_player_group.setText(mPlayerData.getTeam().getName());
        } else {
            // show the logging screen again
            Intent intent = new Intent(getActivity(), Constants.LoginActivityClass);
            startActivity(intent);
        }
    }

    /**
     * Returns local midnight of the given day. For example, 14:35:20.500 becomes 00:00:00.000 of
     * the same day, and a null date means today.
     */
    private Date removeTime(Date date) {
        if (date == null) {
            date = new Date();
        }

        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Looks up the selected player's trainings dated today, creating and saving one if none
     * exists. Then it sets mTraining and refreshes the statistics.
     */
    private void getTrainingObject() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date today = cal.getTime();

        // Today's midnight plus one day gives the exclusive upper bound, so the range [today,
        // tomorrow) covers exactly the current local day.
        cal.add(Calendar.DATE, 1);
        Date tomorrow = cal.getTime();

        // Without a logged-in user there is no player to query; setUpPlayerData opens the login
        // screen instead.
        if (ParseUser.getCurrentUser() == null) {
            return;
        }

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Training");
        // Offline, the query reads the local datastore, which holds the trainings pinned below and
        // the ones saved here.
        if (!HelperFunctions.isNetworkAvailabel(getActivity())) {
            query.fromLocalDatastore();
        }
        // Filters on the pointer stored in the current user's selected_player field, so the user
        // must be logged in.
        query.whereEqualTo("player", ParseUser.getCurrentUser().getParseObject("selected_player"));
        query.whereGreaterThanOrEqualTo("dateWithoutTime", today);
        query.whereLessThan("dateWithoutTime", tomorrow);
        query.orderByDescending("dateWithoutTime");
        query.findInBackground(new FindCallback<ParseObject>() {
            public void done(List<ParseObject> scoreList, ParseException e) {
                // On a query error mTraining and the statistics stay as they are.
                if (e != null) {
                    return;
                }
                // A training of today that an earlier callback created, e.g. for the other query of
                // this opening (onCreateView and onResume both run it), is kept, not made twice.
                if (scoreList.size() == 0 && mTraining != null && removeTime(null).equals(mTraining.get(0).getDate("dateWithoutTime"))) {
                    setUpMeasurementData();
                } else if (scoreList.size() == 0) {
                    // No training for today yet, so a new one starts with count 0, best 0,
                    // isSaved false and a random uuid.

                    // If the cached user lacks selected_player, it is reloaded from the local
                    // datastore so the new training gets a player pointer; a failed load is only
                    // printed.
                    if (!ParseUser.getCurrentUser().has("selected_player")) {
                        try {
                            ParseUser.getCurrentUser().fetchFromLocalDatastore();
                        } catch (ParseException e1) {
                            e1.printStackTrace();
                        }
                    }

                    ParseObject training = new ParseObject("Training");
                    training.put("dateWithoutTime", removeTime((new Date())));
                    training.put("dateWithTime", new Date());
                    training.put("count", 0);
                    training.put("uuid", UUID.randomUUID().toString());
                    training.put("best", 0);
                    training.put("isSaved", false);
                    training.put("player", ParseUser.getCurrentUser().getParseObject("selected_player"));

                    // Saved through the shared helper; mTraining is set right away without waiting
                    // for that save to finish.
                    HelperFunctions.saveParseObject(training, getActivity());

                    mTraining = new ArrayList<>();
                    mTraining.add(training);
                    setUpMeasurementData();
                } else {
                    mTraining = new ArrayList<>();
                    mTraining.addAll(scoreList);

                    // Found trainings are pinned so that later offline queries through
                    // fromLocalDatastore can still find them.
                    ParseObject.pinAllInBackground(scoreList);

                    setUpMeasurementData();
                }
            }
        });
    }

    private void setUpProgressView() {
        circleProgressView = (CircleProgressView) mRootView.findViewById(R.id.circle_progress);
        circleProgressView.setValue(0f);
        // The bar colours run from dark red at zero to dark green at the top of the range.
        circleProgressView.setBarColor(getResources().getColor(android.R.color.holo_red_dark),
                getResources().getColor(android.R.color.holo_green_light),
                getResources().getColor(android.R.color.holo_green_dark),
                getResources().getColor(android.R.color.holo_green_dark)
        );

        ImageView circle = (ImageView) mRootView.findViewById(R.id.circle);
        int width = circle.getDrawable().getIntrinsicWidth();
        int height = circle.getDrawable().getIntrinsicHeight();

        // The bar width scales with the larger side of the circle drawable; an intrinsic size of
        // 680 by 600 gives 680 / 68, a width of 10.
        int largerSide = width > height ? width : height;
        circleProgressView.setBarWidth(largerSide / 68);
    }

    /**
     * Applies the semi-bold asset font to the player name and team, and the bold asset font to the
     * statistic labels, their values and the speed text.
     */
    private void setUpFonts() {
        TextView myTextView = (TextView) mRootView.findViewById(R.id.textView_player_name);
        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/TitilliumWeb-SemiBold.ttf");
        myTextView.setTypeface(typeFace);

        TextView textView_player_group = (TextView) mRootView.findViewById(R.id.textView_player_group);
        textView_player_group.setTypeface(typeFace);

        TextView textView_average = (TextView) mRootView.findViewById(R.id.textView_average);
        typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/TitilliumWeb-Bold.ttf");
        textView_average.setTypeface(typeFace);

        TextView textView_maximal = (TextView) mRootView.findViewById(R.id.textView_maximal);
        textView_maximal.setTypeface(typeFace);

        TextView textView_count = (TextView) mRootView.findViewById(R.id.textView_count);
        textView_count.setTypeface(typeFace);

        TextView textView_average_num = (TextView) mRootView.findViewById(R.id.textView_average_num);
        textView_average_num.setTypeface(typeFace);

        TextView textView_count_num = (TextView) mRootView.findViewById(R.id.textView_count_num);
        textView_count_num.setTypeface(typeFace);

        TextView textViewmaximal_num = (TextView) mRootView.findViewById(R.id.textViewmaximal_num);
        textViewmaximal_num.setTypeface(typeFace);

        TextView speed_text = (TextView) mRootView.findViewById(R.id.speed_text);
        speed_text.setTypeface(typeFace);
    }

    /**
     * Public version of the stop branch of the main button, used before leaving for the camera. It
     * resets the icon, tag, texts and gauge whatever state they were in.
     */
    public void stopMeasurementByEvent() {
        ImageView button = (ImageView) mRootView.findViewById(R.id.main_button);
        stopMeasurementData();
        button.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.go));
        button.setTag(R.drawable.go);
        TextView measurement_text = (TextView) mRootView.findViewById(R.id.measurement_text);
        TextView speed_text = (TextView) mRootView.findViewById(R.id.speed_text);
        speed_text.setText(getString(R.string.intial_measurement));
        measurement_text.setText(SpeedUnitFragment.getSelectedSpeedUnit(mSettings.getInt("speedUnit", 0)));
        circleProgressView.setValue(0f);
    }

    private void stopMeasurementData() {
        // Cancels any pending continuous re-spin so it cannot restart the gauge after the stop.
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
        }
        BluetoothLEServiceHelper bluetoothLEServiceHelper = ((MainActivityInterface) getActivity()).getBluetoothService();
        if (bluetoothLEServiceHelper == null) {
            Toast.makeText(getActivity(), "Device not connected to Velomark", Toast.LENGTH_SHORT).show();
        } else {
            bluetoothLEServiceHelper.stopMeasuring();
        }
    }

    private void getMeasurementData() {
        // A missing service helper only shows a toast; the caller has already switched the button
        // to its stop state.
        BluetoothLEServiceHelper bluetoothLEServiceHelper = ((MainActivityInterface) getActivity()).getBluetoothService();
        if (bluetoothLEServiceHelper == null) {
            Toast.makeText(getActivity(), "Device not connected to Velomark", Toast.LENGTH_SHORT).show();
        } else {
            bluetoothLEServiceHelper.registerMeasurementClient(this);
            bluetoothLEServiceHelper.startMeasuring();
        }
    }

    /**
     * Returns bit position of b as 0 or 1. For example, header 0x30 (00110000) gives bit 4 = 1 and
     * bit 5 = 1.
     */
    public int getBit(byte b, int position) {
        return (b >> position) & 1;
    }

    private int updateCount = 0;

    @Override
    public void updateClientWithMeasurementData(final byte[] data) {
        final byte[] dataCopy = data;
        boolean received = false;
        if (received == false) {

            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                    byte header = dataCopy[0];

                    /* Flags
                       Bit 4: Indicates whether measurement has finished
                       Bit 5: Indicates whether measurement is valid */
                    int end_of_event = getBit(header, 4);
                    int valid_flag = getBit(header, 5);
                    // Logs the header as eight binary digits, zero-padded on the left.
                    String headerBits = String.format("%8s", Integer.toBinaryString(header & 0xFF)).replace(' ', '0');
                    Log.i("Measure", headerBits);
                    // In single mode, the end-of-event bit alone accepts a packet. In continuous
                    // mode, the valid bit must also be set.
                    boolean is_valid = end_of_event == 1;
                    if (mSettings.getBoolean("continuous", false)) {
                        is_valid = (end_of_event == 1 && valid_flag == 1);
                    }

                    if (is_valid) {
                        // Little-endian decode: byte 11 = 0x0F (15) and byte 10 = 0xA0 (160) give
                        // 15 * 256 + 160 = 4000, which is speed 40.0.
                        int high = dataCopy[11] & 0xff;
                        int low = dataCopy[10] & 0xff;

                        int speed_in_int = high * 256 + low;

                        double speed = (double) speed_in_int / 100.0;

                        // Speed 40.0 sets the gauge to 40 / 400 * 100 = 10 percent.
                        circleProgressView.setValue((float) (speed / 400.0) * 100);

                        // In continuous mode, each reading is saved at once against today's first
                        // training, with no yes/no step.
                        if (mSettings.getBoolean("continuous", false) == true) {
                            // Without today's training, not loaded yet or its query failed, the
                            // reading cannot be saved, and the user is asked to try again.
                            if (mTraining == null) {
                                Toast.makeText(getActivity(),"Please wait for data to be downloaded from server. Try again.",Toast.LENGTH_SHORT).show();
                                return;
                            }

                            ((MainActivityInterface) getActivity()).newMeasurementObject(String.format(Locale.ENGLISH, "%.0f", speed), mTraining.get(0));
                            ((MainActivityInterface) getActivity()).saveMeasurementObject();

                            TextView speed_text = (TextView) mRootView.findViewById(R.id.speed_text);

                            double speed_with_unit = SpeedUnitFragment.getSpeed(speed, mSettings.getInt("speedUnit", 0));
                            speed_text.setText(String.format(Locale.ENGLISH, "%.0f", speed_with_unit));

                            TextView measurement_text = (TextView) mRootView.findViewById(R.id.measurement_text);
                            measurement_text.setText(SpeedUnitFragment.getSelectedSpeedUnit(mSettings.getInt("speedUnit", 0)));

                            // Refreshes the statistics from the local store so the reading just
                            // saved is counted.
                            setUpMeasurementDataLocal(true);

                            // Any earlier pending spin is dropped first, so only one re-spin is
                            // ever queued. The gauge shows the reading for 3000 ms and then spins
                            // again while waiting for the next one.
                            if (progressHandler != null) {
                                progressHandler.removeCallbacksAndMessages(null);
                            }
                            if (progressHandler == null) {
                                progressHandler = new Handler();
                            }

                            progressHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    circleProgressView.spin();
                                }
                            }, 3000);
                        } else {
                            // Single mode keeps the speed for the yes button, stops the device
                            // after this one reading, and shows the yes/no panel in place of the
                            // start panel.
                            mSpeed = speed;
                            TextView speed_text = (TextView) mRootView.findViewById(R.id.speed_text);

                            double speed_with_unit = SpeedUnitFragment.getSpeed(speed, mSettings.getInt("speedUnit", 0));
                            speed_text.setText(String.format(Locale.ENGLISH, "%.0f", speed_with_unit));

                            TextView measurement_text = (TextView) mRootView.findViewById(R.id.measurement_text);
                            measurement_text.setText(SpeedUnitFragment.getSelectedSpeedUnit(mSettings.getInt("speedUnit", 0)));

                            stopMeasurementData();

                            RelativeLayout yes_no = (RelativeLayout) mRootView.findViewById(R.id.yes_no);
                            RelativeLayout start = (RelativeLayout) mRootView.findViewById(R.id.start);

                            start.setVisibility(View.GONE);
                            yes_no.setVisibility(View.VISIBLE);
                        }
                    }

                    // Counts every packet handled, valid or not.
                    updateCount++;
                }
            });
        }
    }

    @Override
    public boolean isContinuousMode() {
        return false;
    }

    @Override
    public void onDestroy() {
        // Only delegates to the base class; pending handler callbacks are not cleared here.
        super.onDestroy();
    }
}
