/*
 * Shows the selected player's trainings as expandable rows, newest first, each opening to its
 * measurements. onCreateView inflates the screen, wires the shortcut image and starts
 * PopulateView, which queries Training objects and adds one group row per result. Each group row
 * then starts a PopulateStatisticsView that queries that training's Measurement objects and
 * appends one item per result into the row's nested list. Both tasks rely on the inflater and
 * settings that onCreateView stores in fields, so those must be set before either task runs.
 * Queries read the local datastore whenever no network is reported.
 */
package com.torledor.misa.core.client.fragments;

import android.app.FragmentManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.torledor.misa.core.Helper.Constants;
import com.torledor.misa.core.Helper.HelperFunctions;
import com.torledor.misa.core.Helper.TrainingWithMeasurement;
import com.torledor.misa.core.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FragmenteasurementList extends BaseFragment {

    /**
     * Root of the inflated layout; both tasks find the outer list and the spinner through it.
     */
    private View mRootView;
    /**
     * Kept from onCreateView so the tasks can inflate rows later, after that method has returned.
     */
    private LayoutInflater mInflater;
    private RelativeLayout mProgress;
    /**
     * Opened in onCreateView; its "speedUnit" entry, default 0, picks the unit for every speed
     * shown on this screen.
     */
    private SharedPreferences mSettings;

    public FragmenteasurementList() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_fragmenteasurement_list, container, false);
        mInflater = inflater;

        //Progress
        RelativeLayout progress = (RelativeLayout) mRootView.findViewById(R.id.progress);
        // The spinner is shown before loading starts, and PopulateView.onPostExecute hides it
        // again.
        progress.setVisibility(View.VISIBLE);

        mSettings = getActivity().getSharedPreferences("TorledorPrefs", Context.MODE_PRIVATE);

        //Measurement shortcut image
        ImageView measurement_shortcut = (ImageView) mRootView.findViewById(R.id.measurement_shortcut);
        measurement_shortcut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Replace current fragment with measurement
                MeasurementFragment nextFrag= new MeasurementFragment();

                //Reset the back stack in main activity
                FragmentManager fm = getActivity().getFragmentManager();
                // First popBackStack is called on the framework manager, which holds the detail
                // entries, once per entry it reports, so Back does not lead to screens from before
                // the shortcut.
                for(int i = 0; i < fm.getBackStackEntryCount(); ++i) {
                    fm.popBackStack();
                }

                // The framework fragment manager is used here without addToBackStack, so this
                // replace is not recorded on a back stack.
                fm.beginTransaction()
                        .replace(R.id.content_frame, nextFrag)
                        .commit();
            }
        });

        //Populate the training list
        new PopulateView().execute();

        return mRootView;
    }

    /**
     * Truncates a date to midnight of its own day in the device's default calendar and time zone;
     * a null argument stands for the current moment, so removeTime(null) gives the start of today.
     */
    public Date removeTime(Date date) {
        date = date != null ? date : new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        // All four time fields are cleared; if MILLISECOND were left, two dates of the same day
        // could still compare unequal.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

    //set general colors

    private void setColor(ImageView icon) {
        // Tints the icon white when Constants.GeneralApp is set and black otherwise.
        if (Constants.GeneralApp) {
            icon.setColorFilter(Color.WHITE);
        }
        else{
            icon.setColorFilter(Color.BLACK);
        }
    }

    /**
     * Fills one training's nested list with its measurements; the single parameter carries the
     * training and the LinearLayout to fill, and each published value is a copy of it holding one
     * measurement.
     */
    private class PopulateStatisticsView extends AsyncTask<TrainingWithMeasurement, TrainingWithMeasurement, Void> {
        @Override
        protected Void doInBackground(final TrainingWithMeasurement... params) {
            // Only the first parameter is read, so the task expects exactly one holder.
            final TrainingWithMeasurement trainingWithMeasurement = params[0];
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Measurement");

            // With no network the query reads the local datastore instead of the server.
            if (!HelperFunctions.isNetworkAvailabel(getActivity())) {
                query.fromLocalDatastore();
            }

            query.whereEqualTo("training", trainingWithMeasurement.getTraining());
            // Newest first, so measurements are appended to the list in descending createdAtDate
            // order.
            query.orderByDescending("createdAtDate");

            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> objects, ParseException e) {
                    // When the query fails nothing is published, and the training's nested list
                    // stays empty.
                    if (e == null) {
                        for (final ParseObject parseObject : objects) {
                            // A fresh holder per measurement that shares the same target view and
                            // training, so each published value carries its own measurement.
                            TrainingWithMeasurement current = new TrainingWithMeasurement(trainingWithMeasurement.getAdditional_measurements_view());
                            current.setTraining(trainingWithMeasurement.getTraining());
                            current.setMeasurement(parseObject);

                            // publishProgress hands the holder to onProgressUpdate on the UI
                            // thread, where the item view is built.
                            publishProgress(current);
                        }
                    }
                }
            });

            // The method returns without waiting for the query; items arrive only through
            // publishProgress in the callback.
            return null;
        }

        @Override
        protected void onProgressUpdate(final TrainingWithMeasurement... values) {
            super.onProgressUpdate(values);

            //Get the measurement object
            final TrainingWithMeasurement trainingWithMeasurement = values[0];
            final ParseObject measurement = trainingWithMeasurement.getMeasurement();
            LinearLayout statistics_list = trainingWithMeasurement.getAdditional_measurements_view();


            // A border view is inflated with every item and added just before it, so each
            // measurement is preceded by a separator.
            View single_item_border = mInflater.inflate(R.layout.statistics_single_item_border, statistics_list, false);
            View single_item_to_add = mInflater.inflate(R.layout.statistics_single_item, statistics_list, false);

            //Set pitch type
            TextView pitch_type_text = (TextView) single_item_to_add.findViewById(R.id.pitch_type_text);
            // In the general app the pitch type text is hidden but keeps its space (INVISIBLE),
            // while the throw type icon below is removed from the layout (GONE).
            if (Constants.GeneralApp) {
                pitch_type_text.setVisibility(View.INVISIBLE);
            }
            else{
                // A missing pitch_type shows as empty text rather than the word null.
                pitch_type_text.setText(measurement.get("pitch_type") == null ? "" : measurement.get("pitch_type").toString());
            }

            //Set throw type
            ImageView throw_type_available = (ImageView) single_item_to_add.findViewById(R.id.throw_type_available);

            if (Constants.GeneralApp) {
                throw_type_available.setVisibility(View.GONE);
            }
            else{
                // throwType 2 shows the bat icon; any other value, including a missing field,
                // which getInt reads as 0, shows the glove.
                int drawable_id = measurement.getInt("throwType") == 2 ? R.drawable.bat_black : R.drawable.glove;

                throw_type_available.setVisibility(View.VISIBLE);
                throw_type_available.setImageDrawable(ContextCompat.getDrawable(single_item_to_add.getContext(), drawable_id));
            }


            //if video is attached -> show icon
            if (measurement.get("videoLocalPathAndroid") != null) {
                // The video icon is looked up, tinted and shown only when a local video path is
                // stored; otherwise it keeps the visibility set in the layout.
                ImageView video_available = (ImageView) single_item_to_add.findViewById(R.id.video_available);
                setColor(video_available);
                video_available.setVisibility(View.VISIBLE);
            }


            //Update speed unit
            TextView speed_unit = (TextView) single_item_to_add.findViewById(R.id.speed_unit);
            // The unit label and the value below read the same speedUnit index, so the two always
            // agree.
            speed_unit.setText(SpeedUnitFragment.getSelectedSpeedUnit(mSettings.getInt("speedUnit", 0)));

            //Update speed value
            double speed_value = SpeedUnitFragment.getSpeed(measurement.getInt("speed"), mSettings.getInt("speedUnit", 0));
            TextView speed = (TextView) single_item_to_add.findViewById(R.id.speed);
            // The converted speed is rounded to a whole number, e.g. 87.6 shows as "88".
            speed.setText(String.format(Locale.ENGLISH,"%.0f", speed_value));

            //Update count
            final TextView count = (TextView) single_item_to_add.findViewById(R.id.count);
            String count_str = String.format(Locale.ENGLISH,"#%d", measurement.getInt("count"));
            // Single-digit counts get a leading zero: count 7 first gives "#7", length 2, and
            // becomes "#07", while 12 stays "#12".
            if (count_str.length() == 2) {
                count_str = String.format(Locale.ENGLISH,"#0%d", measurement.getInt("count"));
            }

            count.setText(count_str);

            //Set On Click Listener to show statistics
            RelativeLayout main = (RelativeLayout) single_item_to_add.findViewById(R.id.main);
            // Tapping an item opens its detail screen; the listener captures this item's
            // measurement and its training.
            main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //Replace current fragment with detail statistics
                    DetailStatisticsFragmnet nextFrag= new DetailStatisticsFragmnet();

                    //Generate day of the week
                    Date date = trainingWithMeasurement.getTraining().getDate("dateWithoutTime");
                    // The same pattern as the group header: abbreviated month and day, then the
                    // abbreviated weekday on a second line, in US English.
                    SimpleDateFormat sdf = new SimpleDateFormat("MMM d\nE", Locale.US);
                    String dayOfTheWeek = sdf.format(date);

                    Bundle bundle = new Bundle();
                    // The detail fragment receives the measurement's uuid and the preformatted
                    // date string as arguments.
                    bundle.putString("uuid", measurement.getString("uuid"));
                    bundle.putString("date", dayOfTheWeek);

                    nextFrag.setArguments(bundle);

                    // Unlike the shortcut, this replace is added to the back stack, so Back
                    // returns to the list.
                    getActivity().getFragmentManager().beginTransaction()
                            .replace(R.id.content_frame, nextFrag)
                            .addToBackStack(null)
                            .commit();
                }
            });

            //Set fonts
            setUpFonts(single_item_to_add);

            // Border first, then the item, both appended after any earlier measurements of this
            // training.
            statistics_list.addView(single_item_border);
            statistics_list.addView(single_item_to_add);
        }

        /**
         * Applies semi-bold to the pitch type and count and bold to the speed and its unit.
         */
        private void setUpFonts(View single_item_to_add) {
            int[] ids_semi = new int[] {R.id.pitch_type_text, R.id.count};
            int[] ids_bold = new int[] {R.id.speed, R.id.speed_unit};

            //Set semi bold font
            if (getActivity() != null) {
                // Fonts are set only while the fragment is attached, since getActivity() is null
                // otherwise; a detached item keeps its layout fonts.
                Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(),"fonts/TitilliumWeb-SemiBold.ttf");

                for (int id : ids_semi) {
                    TextView textView = (TextView) single_item_to_add.findViewById(id);
                    textView.setTypeface(typeFace);
                }

                //Set bold font
                typeFace = Typeface.createFromAsset(getActivity().getAssets(),"fonts/TitilliumWeb-Bold.ttf");

                for (int id : ids_bold) {
                    TextView textView = (TextView) single_item_to_add.findViewById(id);
                    textView.setTypeface(typeFace);
                }
            }
        }
    }

    /**
     * Loads the selected player's trainings and builds one collapsible group row for each.
     */
    private class PopulateView extends AsyncTask<Void,ParseObject,Void> {

        @Override
        protected Void doInBackground(Void... params) {
            //Query trainings, from the local datastore when offline
            ParseQuery<ParseObject> query = ParseQuery.getQuery("Training");

            // When offline, trainings are read from the local datastore.
            if (!HelperFunctions.isNetworkAvailabel(getActivity())) {
                query.fromLocalDatastore();
            }

            //Get only Training objects of the selected player with count more than 0
            query.whereEqualTo("player", ParseUser.getCurrentUser().getParseObject("selected_player"));
            // Trainings with a count of 0 or less are left out, and results come newest
            // dateWithTime first.
            query.whereGreaterThan("count",0);
            query.orderByDescending("dateWithTime");

            query.findInBackground(new FindCallback<ParseObject>() {
                public void done(List<ParseObject> scoreList, ParseException e) {
                    if (e == null) {
                        for (int  i = 0; i < scoreList.size(); ++i) {
                            // Each training is handed straight to onProgressUpdate from the query
                            // callback, one call per training in result order.
                            onProgressUpdate(scoreList.get(i));
                        }
                    }
                }
            });

            return null;
        }

        @Override
        protected void onProgressUpdate(final ParseObject... values) {
            super.onProgressUpdate(values);

            //Get training object from values
            final ParseObject training = values[0];

            // Every group row goes into the outer measurement_list found through the root view.
            LinearLayout measurement_list = (LinearLayout)mRootView.findViewById(R.id.measurement_list);
            View to_add = mInflater.inflate(R.layout.statistics_group_item, measurement_list, false);

            //Init elements
            RelativeLayout main = (RelativeLayout) to_add.findViewById(R.id.main);
            final ImageView plus = (ImageView)to_add.findViewById(R.id.plus);
            // The plus icon gets the same tint as the other icons.
            setColor(plus);
            final RelativeLayout additional_statistics_view = (RelativeLayout) to_add.findViewById(R.id.additional_statistics_view);

            //Set date
            TextView calendar_text = (TextView)to_add.findViewById(R.id.calendar_text);

            //format the date text
            Date date = training.getDate("dateWithoutTime");
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d\nE", Locale.US);
            // Formats the training day as abbreviated month and day above the abbreviated weekday,
            // in US English.
            String dayOfTheWeek = sdf.format(date);

            calendar_text.setText(dayOfTheWeek);

            //Set speed unit
            TextView speed_unit = (TextView) to_add.findViewById(R.id.speed_unit);
            speed_unit.setText(SpeedUnitFragment.getSelectedSpeedUnit(mSettings.getInt("speedUnit", 0)));

            //Set count value
            TextView count = (TextView) to_add.findViewById(R.id.count_value);
            // Shows the count stored on the training, not the number of measurements loaded below
            // it.
            count.setText(Integer.toString(training.getInt("count")));

            //Set best value
            double best_speed = SpeedUnitFragment.getSpeed(training.getInt("best"), mSettings.getInt("speedUnit", 0));
            TextView best = (TextView) to_add.findViewById(R.id.best_value);
            best.setText(String.format(Locale.ENGLISH, "%.0f", best_speed));


            //Set the additional statistics view
            LinearLayout statistics_list = (LinearLayout)additional_statistics_view.findViewById(R.id.additional_statistics);

            //Remove all views from the linear layout
            statistics_list.removeAllViews();

            // The holder ties this training to its nested list, which the statistics task fills.
            TrainingWithMeasurement trainingWithMeasurement = new TrainingWithMeasurement(statistics_list);
            trainingWithMeasurement.setTraining(training);

            // The row's own progress view is stored on the holder alongside the list.
            trainingWithMeasurement.setProgress((RelativeLayout)to_add.findViewById(R.id.progress));

            // One statistics query starts per training, so the nested lists fill independently of
            // each other.
            new PopulateStatisticsView().execute(trainingWithMeasurement);

            //Set on click listener to main -> open or close the additional view
            main.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the header toggles the nested view: if visible it becomes GONE and
                    // shows the plus icon, otherwise it becomes visible with the minus icon.
                    if (additional_statistics_view.getVisibility() == View.VISIBLE) {
                        additional_statistics_view.setVisibility(View.GONE);
                        plus.setImageDrawable(getResources().getDrawable(R.drawable.plus));
                    }
                    else {
                        additional_statistics_view.setVisibility(View.VISIBLE);
                        plus.setImageDrawable(getResources().getDrawable(R.drawable.minus));
                    }
                }
            });

            //Set fonts
            setUpFontsGroup(to_add);

            // Rows are appended in callback order, so the list keeps the query's newest-first
            // order.
            measurement_list.addView(to_add);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            //Update progress UI
            RelativeLayout progress = (RelativeLayout) mRootView.findViewById(R.id.progress);
            // Hides the screen-wide spinner that onCreateView showed.
            progress.setVisibility(View.GONE);
        }

        /**
         * Bold font for the group row's date, labels, unit and values; skipped when the fragment
         * is detached.
         */
        private void setUpFontsGroup(View to_add) {
            int[] ids_bold = new int[] {R.id.calendar_text, R.id.count_txt, R.id.best_txt, R.id.speed_unit, R.id.count_value, R.id.best_value};

            //Set bold font
            if (getActivity() != null) {
                Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(),"fonts/TitilliumWeb-Bold.ttf");

                for (int id : ids_bold) {
                    TextView textView = (TextView) to_add.findViewById(id);
                    textView.setTypeface(typeFace);
                }
            }
        }
    }
}
