/*
 * Shows the selected player's training sessions as an expandable list, with one group per calendar
 * day and that day's measurements as children. From it the user can open a measurement's details
 * or jump to the measurement screen. A PopulateView task fills the view: it queries Training
 * records and folds records sharing a date into one Training group. It then runs one Measurement
 * query per day and inserts each finished day into the shared groupItem list that backs the
 * adapter. Queries read the local datastore when offline and pin results when online, and
 * mPopulateView holds the most recently started task so results from an older load are dropped.
 */
package com.torledor.misa.core.client.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.torledor.misa.core.Helper.Constants;
import com.torledor.misa.core.Helper.HelperFunctions;
import com.torledor.misa.core.R;
import com.torledor.misa.core.client.activities.MainActivity;
import com.torledor.misa.core.client.adapters.TrainingWithMeasurementAdapter;
import com.torledor.misa.core.data.Measurement;
import com.torledor.misa.core.data.Training;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TrainingListFragment extends BaseFragment {

    /**
     * Preferences named "TorledorPrefs"; only the "speedUnit" int is read from them, defaulting to
     * 0, to convert and label every speed.
     */
    private SharedPreferences mSettings;
    private TrainingWithMeasurementAdapter trainingWithMeasurementAdapter;
    /**
     * Backs the adapter as the same list instance, so it is only changed in place and then
     * followed by notifyDataSetChanged. Being a field, it outlives a recreated view, which lets
     * onCreateView skip reloading when it already holds groups.
     */
    private final ArrayList<Training> groupItem = new ArrayList<>();
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Most recently started load; onProgressUpdate compares against it so a task replaced by a
     * refresh adds nothing.
     */
    private PopulateView mPopulateView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_training_list, container, false);
        ExpandableListView expandable_list_view = (ExpandableListView) rootView.findViewById(R.id.expandable_list_view);
        mSettings = getActivity().getSharedPreferences("TorledorPrefs", 0);

        ImageView measurement_shortcut = (ImageView) rootView.findViewById(R.id.measurement_shortcut);
        measurement_shortcut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens the measurement screen through the activity's framework fragment manager,
                // without adding this screen to a back stack.
                MeasurementFragment nextFrag = new MeasurementFragment();
                getActivity().getFragmentManager().beginTransaction()
                        .replace(R.id.content_frame, nextFrag)
                        .commit();

                // popBackStack only queues a pop, so the entry count stays fixed during the loop
                // and one pop is requested per entry of the support manager's back stack.
                FragmentManager fm = ((MainActivity) getActivity()).getSupportFragmentManager();
                for(int i = 0; i < fm.getBackStackEntryCount(); ++i) {
                    fm.popBackStack();
                }
            }
        });

        // Only a notice: loading still proceeds offline, with the queries switched to the local
        // datastore.
        if(!HelperFunctions.isNetworkAvailabel(getActivity())){
            Toast.makeText(getActivity(), "All data will be synchronised once you are connected "
                    + "to the network.", Toast.LENGTH_SHORT).show();
        }


        // The adapter receives groupItem itself, so later inserts and clears on that list show up
        // after each notifyDataSetChanged.
        trainingWithMeasurementAdapter = new TrainingWithMeasurementAdapter(groupItem);
        trainingWithMeasurementAdapter.setInflater((LayoutInflater)
                        getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE),
                getActivity());

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.training_refresh);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The list is emptied before the reload because groups are only ever
                        // added to it. Without the clear, a refresh would show every day twice;
                        // a load still pending is replaced and adds nothing.
                        groupItem.clear();
                        trainingWithMeasurementAdapter.notifyDataSetChanged();
                        (mPopulateView = new PopulateView()).execute();
                    }
                }
        );

        expandable_list_view.setAdapter(trainingWithMeasurementAdapter);
        expandable_list_view.setGroupIndicator(null);
        expandable_list_view.setChildIndicator(null);
        expandable_list_view.setChildDivider(null);
        expandable_list_view.setDivider(null);

        expandable_list_view.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {


                // groupPosition indexes groupItem, the list the adapter was given, and
                // childPosition indexes that day's measurement list.
                Training training = groupItem.get(groupPosition);
                Measurement measurement = training.getMeasurementArrayList().get(childPosition);


                DetailStatisticsFragmnet nextFrag = new DetailStatisticsFragmnet();
                Bundle bundle = new Bundle();
                bundle.putString("uuid", measurement.getUuid());
                // Passes the display label built in publish, such as "#05", rather than a plain
                // number.
                bundle.putString("hacky_number", measurement.getCount());
                bundle.putString("date", training.getDate());
                nextFrag.setArguments(bundle);


                // Unlike the shortcut, this transaction is added to the back stack so Back returns
                // to the list.
                getActivity().getFragmentManager().beginTransaction()
                        .replace(R.id.content_frame,nextFrag)
                        .addToBackStack(null)
                        .commit();

                // Returning false leaves the click unconsumed for the list's default handling.
                return false;
            }
        });

        // An empty list means nothing has been loaded on this instance yet; when the view is
        // recreated with groups already held, they are shown again without querying.
        if(groupItem.size()==0){
            (mPopulateView = new PopulateView()).execute();
        }

        expandable_list_view.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

                ImageView plus = (ImageView) v.findViewById(R.id.plus);


                // The check runs before the list toggles the group, so an expanded group is about
                // to collapse and gets the plus icon, and a collapsed one gets minus.
                if (parent.isGroupExpanded(groupPosition)) {

                    plus.setImageDrawable(getResources().getDrawable(R.drawable.plus));
                } else {

                    plus.setImageDrawable(getResources().getDrawable(R.drawable.minus));

                }
                // Returning false lets the list perform the expand or collapse itself.
                return false;
            }
        });


        return rootView;
    }


    /**
     * Loads the day groups in two stages of Parse background queries; doInBackground only starts
     * the first query, everything else happens in callbacks, and results reach the list through
     * publishProgress.
     */
    private class PopulateView extends AsyncTask<Void, Training, Void> {
        // Days in the order publish sends them, newest first.
        private final ArrayList<Training> days = new ArrayList<>();

        /**
         * Registers one day group in days, then fetches the measurements of all Training records
         * in training_list and attaches them as that group's children before publishing it.
         */
        public void publish(final ArrayList<ParseObject> training_list, final Training temp_training) {

            // An empty list is skipped without touching days; this happens on the first call from
            // doInBackground's loop and when no Training records match.
            if (training_list.size() > 0) {

                days.add(temp_training);
                final Training trainingData = temp_training;
                ParseQuery<ParseObject> query = ParseQuery.getQuery("Measurement");
                if (!HelperFunctions.isNetworkAvailabel(getActivity())) {
                    query.fromLocalDatastore();

                }
                query.whereContainedIn("training", training_list);
                query.orderByDescending("createdAtDate");
                // Each day's measurement query completes independently, so onProgressUpdate places
                // each group by its day's place in days.
                query.findInBackground(new FindCallback<ParseObject>() {
                    public void done(List<ParseObject> objects, ParseException e) {

                        // A day whose query fails or finds no measurements stays in days but is
                        // never published, so it does not appear in the list.
                        if (e == null && objects.size() > 0) {

                            ArrayList<Measurement> measurementArrayList = new ArrayList<>();

                            //no error
                            if (HelperFunctions.isNetworkAvailabel(getActivity())) {
                                ParseObject.pinAllInBackground(objects);
                            }
                            for (int i = 0; i < objects.size(); i++) {

                                Measurement measurementData = new Measurement();
                                ParseObject measurement = objects.get(i);
                                // In the general app the pitch and throw fields are flagged
                                // unavailable and left unset.
                                if (Constants.GeneralApp) {

                                    measurementData.setPitch_type_available(false);
                                    measurementData.setThrow_type_available(false);
                                } else {
                                    measurementData.setPitch_type_available(true);
                                    measurementData.setThrow_type_available(true);
                                    String pitch_type;
                                    if (!measurement.has("pitch_type")) {
                                        pitch_type = "";
                                    } else {
                                        pitch_type = measurement.get("pitch_type").toString();
                                    }

                                    measurementData.setPitch_type(pitch_type);
                                    // throwType 2 selects the bat icon; any other value selects
                                    // the glove.
                                    measurementData.setThrow_type_drawable(
                                            measurement.getInt("throwType") == 2 ?
                                                    R.drawable.bat_black : R.drawable.glove);
                                }


                                measurementData.setUuid(measurement.getString("uuid"));
                                // Only sets the flag when a local video path is stored; otherwise
                                // it is left as the Measurement has it.
                                if (measurement.get("videoLocalPathAndroid") != null) {
                                    measurementData.setVideo_available(true);
                                }
                                measurementData.setSpeed_unit(
                                        SpeedUnitFragment.getSelectedSpeedUnit
                                                (mSettings.getInt("speedUnit", 0)));

                                // The stored integer speed is converted to the chosen unit and
                                // shown rounded to a whole number, e.g. 73.6 becomes "74".
                                double speed_value = SpeedUnitFragment.getSpeed(measurement.getInt("speed"),
                                        mSettings.getInt("speedUnit", 0));

                                measurementData.setSpeed(String.format(Locale.ENGLISH, "%.0f",
                                        speed_value));

                                /**
                                 * Single-digit numbers get a leading zero, e.g. "#05"
                                 */
                                String count_str = String.format(Locale.ENGLISH, "#%d", objects.size() - i);
                                // Numbering counts down from the newest measurement: with 12
                                // results, i = 0 gives "#12", and i = 9 gives 3, whose "#3" has
                                // length 2 and becomes "#03". Numbers of 10 or more are left
                                // unchanged.
                                if (count_str.length() == 2) {
                                    count_str = String.format(Locale.ENGLISH, "#0%d", objects.size() - i);
                                }
                                measurementData.setCount(count_str);

                                measurementArrayList.add(measurementData);
                            }

                            // Measurements are attached only here, after the query, so a group
                            // never reaches the list without its children.
                            trainingData.addMeasurementArrayList(measurementArrayList);
                            publishProgress(trainingData);
                        }

                    }
                });

            }
        }

        /**
         * Returns at once; the Training query runs on Parse's own background thread, so the task
         * finishing says nothing about the data being loaded.
         */
        @Override
        protected Void doInBackground(Void... params) {

            ParseQuery<ParseObject> query = ParseQuery.getQuery("Training");

            if (!HelperFunctions.isNetworkAvailabel(getActivity())) {
                query.fromLocalDatastore();

            }
            // Only records of the user's selected player with a positive count are loaded, newest
            // day first; that ordering is what makes records of one day adjacent for the grouping
            // below.
            query.whereEqualTo("player", ParseUser.getCurrentUser().getParseObject("selected_player"));
            query.whereGreaterThan("count", 0);
            query.orderByDescending("dateWithoutTime");
            // The query finishes in a callback after doInBackground has already returned, so the
            // callback stops the refresh spinner, and groups are added through publishProgress as
            // each measurement query completes.
            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> scoreList, ParseException e) {
                    mSwipeRefreshLayout.setRefreshing(false);

                    if (e == null) {

                        //no error
                        if (HelperFunctions.isNetworkAvailabel(getActivity())) {
                            ParseObject.pinAllInBackground(scoreList);
                        }
                        // The epoch date is a sentinel that differs from the first record's date,
                        // so the first record starts a new group and the still-empty initial list
                        // is published, which publish ignores.
                        Date c_date = new Date(0);
                        Training temp_training = new Training();
                        temp_training.setBest("0");
                        temp_training.setCount("0");
                        ArrayList<ParseObject> training_list = new ArrayList<>();
                        for (int i = 0; i < scoreList.size(); i++) {

                            ParseObject training = scoreList.get(i);
                            Date date = training.getDate("dateWithoutTime");
                            // A date change closes the current group: it is published with its
                            // records, and a fresh list and a fresh Training with best and count
                            // "0" start from this record.
                            if ((c_date != null) & (!(c_date.compareTo(date) == 0))) {
                                publish(training_list, temp_training);

                                training_list = new ArrayList<>();
                                training_list.add(training);

                                temp_training = new Training();
                                temp_training.setBest("0");
                                temp_training.setCount("0");
                                c_date = date;
                            } else {
                                training_list.add(training);
                            }


                            // Produces a two-line label such as "Mar 5\nTue"; it is recomputed per
                            // record but is the same for every record of one group.
                            SimpleDateFormat sdf = new SimpleDateFormat("MMM d\nE", Locale.US);
                            String dayOfTheWeek = sdf.format(date);


                            double best_speed = SpeedUnitFragment.getSpeed(
                                    training.getInt("best"),
                                    mSettings.getInt("speedUnit", 0));

                            // Keeps the day's highest best speed, converted and rounded, by
                            // parsing the stored string back: records converting to 70.2 then 75.4
                            // give "70", then "75".
                            if (Double.valueOf(temp_training.getBest()) < best_speed) {
                                temp_training.setBest(String.format(Locale.ENGLISH, "%.0f",
                                        best_speed));
                            }

                            // Sums the raw counts across the day's records, e.g. 3 and 4 give "7".
                            temp_training.setCount(Integer.toString(Integer.valueOf(temp_training.getCount()) +
                                    training.getInt("count")));


                            temp_training.setDate(dayOfTheWeek);
                            temp_training.setUnit(
                                    SpeedUnitFragment.getSelectedSpeedUnit(
                                            mSettings.getInt("speedUnit", 0)));

                        }

                        // Publishes the last group, which the loop never closes; with no records
                        // this passes the empty initial list and nothing happens.
                        publish(training_list, temp_training);


                    }

                }
            });


            return null;
        }

        @Override
        protected void onProgressUpdate(Training... values) {
            super.onProgressUpdate(values);
            Training training = values[0];
            // Drops groups from a task superseded by a refresh, since that refresh already cleared
            // groupItem and started a new task.
            if (this != mPopulateView) return;
            // Day queries finish in any order, so the insert point walks back from the end past
            // groups that come later in days. With days [A, B, C] and groupItem [A, C], B steps
            // past C, stops at A and is inserted at 1, giving [A, B, C].
            int at = groupItem.size();
            while (at > 0 && days.indexOf(groupItem.get(at - 1)) > days.indexOf(training)) at--;
            groupItem.add(at, training);
            trainingWithMeasurementAdapter.notifyDataSetChanged();
        }
    }
}
