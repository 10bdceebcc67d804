/*
 * Loads one stored throw, a "Measurement" record found by the uuid passed in the arguments, and
 * fills a detail screen with it. onCreateView inflates the layout, shows a progress overlay,
 * starts the pitch-location size measurement, runs the uuid lookup and sets fonts. The lookup
 * callback stores the record and the preferences, then fills the views. From there it starts a
 * second query over the selected player's measurements for the summary figures, a fetch of the
 * linked video, and the share button. Each query reads the local datastore instead of the server
 * when no network is available.
 */
package com.torledor.misa.core.client.fragments;

import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.torledor.misa.core.Helper.Constants;
import com.torledor.misa.core.Helper.HelperFunctions;
import com.torledor.misa.core.R;
import com.torledor.misa.core.client.view.DrawingPitchLocationSelectedView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DetailStatisticsFragmnet extends BaseFragment {

    /**
     * Argument values read in onCreateView. uuid picks the record, date is shown upper-cased, and
     * hacky_number goes into the count view unchanged. Without arguments, all three stay null.
     */
    private String uuid;
    private String date;
    private String hacky_number;
    private View mRootView;
    /**
     * Assigned only when the uuid lookup returns an object. Every method that reads it runs from
     * that callback or from listeners set up inside it.
     */
    private ParseObject measurement;
    /**
     * Assigned in the lookup callback before setUpPersonalBestPowerIndexAvgAndIndex is called, so
     * that method's later callback can read the speed unit from it.
     */
    private SharedPreferences mSettings;
    /**
     * Measured size of the pitch-location view, written once by the pre-draw listener. The stored
     * pitchZoneX and pitchZoneY are multiplied by these to place the marker. Both stay 0 until the
     * listener has run.
     */
    private int finalHeight;
    private int finalWidth;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The overlay made visible here is hidden only by the player-statistics callback, on both
        // its early-return path and its normal path.
        mRootView = inflater.inflate(R.layout.fragment_detail_statistics_fragmnet, container, false);
        RelativeLayout progress = (RelativeLayout) mRootView.findViewById(R.id.progress);
        progress.setVisibility(View.VISIBLE);
        // Fragment arguments are optional here. When none were given, the lookup below filters on
        // a null uuid.
        if (getArguments() != null) {
            uuid = getArguments().getString("uuid");
            date = getArguments().getString("date");
            hacky_number = getArguments().getString("hacky_number");
        }
        ImageView measurement_shortcut = (ImageView) mRootView.findViewById(R.id.measurement_shortcut);
        measurement_shortcut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MeasurementFragment nextFrag = new MeasurementFragment();
                // Every back stack entry is popped, and then the measurement screen replaces this
                // one. Back then cannot return to this detail screen.
                FragmentManager fm = getActivity().getFragmentManager();
                // popBackStack is asynchronous, so the entry count does not drop inside this loop,
                // and one pop is queued for each entry counted at the start.
                for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
                    fm.popBackStack();
                }
                fm.beginTransaction()
                        .replace(R.id.content_frame, nextFrag)
                        .commit();
            }
        });
        // Only the pre-draw listener is registered here, and only the uuid query is started.
        // Neither does its work yet. Fonts are set at once, because the views exist as soon as the
        // layout is inflated.
        setUpPitchLocation();
        setUpMeasurementData();
        setUpFonts();
        return mRootView;
    }

    private void setUpMeasurementData() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery("Measurement");
        // When offline, the query reads only records pinned to the local datastore, so a record
        // that was never pinned is reported as missing.
        if (!HelperFunctions.isNetworkAvailabel(getActivity())) {
            query.fromLocalDatastore();
        }
        query.whereEqualTo("uuid", uuid);
        query.getFirstInBackground(new GetCallback<ParseObject>() {
            @Override
            public void done(ParseObject object, ParseException e) {
                // A missing record and a failed query both arrive as a null object. Either one
                // shows a toast and leaves the screen.
                if (object == null) {
                    Toast.makeText(getActivity(), "Wrong data!", Toast.LENGTH_SHORT).show();
                    getActivity().onBackPressed();
                } else {
                    measurement = object;
                    mSettings = getActivity().getSharedPreferences("TorledorPrefs", Context.MODE_PRIVATE);
                    TextView date_text = (TextView) mRootView.findViewById(R.id.date_text);
                    date_text.setText(date.toUpperCase());

                    TextView speed_value = (TextView) mRootView.findViewById(R.id.speed_value);
                    // The stored integer speed is converted to the unit index saved in preferences
                    // (default 0). "%.0f" rounds to a whole number, so 72.5 shows as "73", and
                    // Locale.ENGLISH keeps the digits ASCII.
                    double speed = SpeedUnitFragment.getSpeed(measurement.getInt("speed"), mSettings.getInt("speedUnit", 0));
                    speed_value.setText(String.format(Locale.ENGLISH, "%.0f", speed));

                    TextView pitch_type = (TextView) mRootView.findViewById(R.id.pitch_type);
                    if (Constants.GeneralApp) {
                        pitch_type.setVisibility(View.GONE);
                    } else {
                        pitch_type.setText(measurement.getString("pitch_type"));
                    }

                    // measurement and mSettings must be set before this call, because both helpers
                    // read them.
                    setUpPersonalBestPowerIndexAvgAndIndex();

                    setUpHittingPitchingIcon();

                    TextView count = (TextView) mRootView.findViewById(R.id.count);
                    count.setText(hacky_number);

                    TextView personal_best_mph = (TextView) mRootView.findViewById(R.id.personal_best_mph);
                    // The three unit labels use the same preference index as the converted
                    // numbers, so the labels and the values always agree.
                    personal_best_mph.setText(SpeedUnitFragment.getSelectedSpeedUnit(mSettings.getInt("speedUnit", 0)));

                    TextView avg_speed_mph = (TextView) mRootView.findViewById(R.id.avg_speed_mph);
                    avg_speed_mph.setText(SpeedUnitFragment.getSelectedSpeedUnit(mSettings.getInt("speedUnit", 0)));

                    TextView speed_mph = (TextView) mRootView.findViewById(R.id.speed_mph);
                    speed_mph.setText(SpeedUnitFragment.getSelectedSpeedUnit(mSettings.getInt("speedUnit", 0)));


                    RelativeLayout pitch_result_main = (RelativeLayout) mRootView.findViewById(R.id.pitch_result_main);

                    // In the general app build, the pitch-result block is hidden whether or not a
                    // result was stored.
                    if (Constants.GeneralApp || measurement.getString("pitch_result") == null) { // there was no result
                        pitch_result_main.setVisibility(View.GONE);
                    } else {
                        TextView pitch_resulet_value_text = (TextView) mRootView.findViewById(R.id.pitch_resulet_value_text);
                        pitch_resulet_value_text.setText(measurement.getString("pitch_result"));
                        ImageView pitch_result_img = (ImageView) mRootView.findViewById(R.id.pitch_result_img);
                        pitch_result_img.setImageDrawable(PitchResultFragment.getSelectedDrawable(getActivity(), measurement.getString("pitch_result")));
                    }

                    RelativeLayout ball_in_play_main = (RelativeLayout) mRootView.findViewById(R.id.ball_in_play_main);

                    // Unlike the pitch result, the ball-in-play block depends only on whether
                    // game_result is present.
                    if (measurement.getString("game_result") == null) { // there was no result
                        ball_in_play_main.setVisibility(View.GONE);
                    } else {
                        TextView ball_in_play_value_text = (TextView) mRootView.findViewById(R.id.ball_in_play_value_text);
                        ball_in_play_value_text.setText(measurement.getString("game_result"));
                        ImageView ball_in_play_img = (ImageView) mRootView.findViewById(R.id.ball_in_play_img);
                        ball_in_play_img.setImageDrawable(GameResultFragment.getSelectedDrawable(getActivity(), measurement.getString("game_result")));
                    }

                    DrawingPitchLocationSelectedView image_pitch_location = (DrawingPitchLocationSelectedView) mRootView.findViewById(R.id.image_pitch_location);
                    View vertical_border = mRootView.findViewById(R.id.vertical_border);
                    if (!Constants.GeneralApp) {
                        // A stored pitchZoneX of exactly 0 counts as "no location". The view and
                        // its label are then both hidden. In the general app build,
                        // setUpPitchLocation has already hidden the view.
                        if (measurement.getDouble("pitchZoneX") == 0) {
                            image_pitch_location.setVisibility(View.GONE);
                            mRootView.findViewById(R.id.pitch_location).setVisibility(View.GONE);
                        } else {
                            double positionX = measurement.getDouble("pitchZoneX");
                            double positionY = measurement.getDouble("pitchZoneY");
                            // Stored coordinates are scaled by the measured view size. For
                            // example, 0.5 on a view 200 wide puts the marker at x = 100.
                            image_pitch_location.setLastX((float) positionX * finalWidth);
                            image_pitch_location.setLastY((float) positionY * finalHeight);
                        }
                    }
                    // The vertical border is only needed while at least one of the three detail
                    // blocks is visible.
                    if (pitch_result_main.getVisibility() == View.GONE && ball_in_play_main.getVisibility() == View.GONE && image_pitch_location.getVisibility() == View.GONE) {
                        vertical_border.setVisibility(View.GONE);
                    }
                    // With no detail block visible, the whole fourth row and the border above it
                    // are removed.
                    if (pitch_result_main.getVisibility() == View.GONE && ball_in_play_main.getVisibility() == View.GONE && image_pitch_location.getVisibility() == View.GONE) {
                        LinearLayout fourth = (LinearLayout) mRootView.findViewById(R.id.fourth);
                        fourth.setVisibility(View.GONE);
                        mRootView.findViewById(R.id.third_border_larger).setVisibility(View.GONE);
                    }
                    // The share button gets its listener only here, so sharing is possible only
                    // after a successful lookup.
                    setUpVideoView();
                    setUpShareOption();
                }
            }
        });
    }

    private void setUpVideoView() {
        // Shows the video row only when the linked video object exists and, once fetched, has a
        // time_array. Otherwise the fourth row keeps whatever visibility the lookup callback gave
        // it.
        if (measurement.getParseObject("video") != null) {
            measurement.getParseObject("video").fetchIfNeededInBackground(new GetCallback<ParseObject>() {
                @Override
                public void done(ParseObject object, ParseException e) {
                    if (object != null) {
                        if (object.has("time_array")) {
                            final ArrayList<String> timer_list = (ArrayList<String>) object.get("time_array");
                            LinearLayout fourth = (LinearLayout) mRootView.findViewById(R.id.fourth);
                            // The video row takes the fourth row's place. The share listener
                            // briefly restores the fourth row while it takes its snapshot.
                            fourth.setVisibility(View.GONE);
                            ImageView video_icon = (ImageView) mRootView.findViewById(R.id.video_icon);
                            setColor(video_icon);
                            RelativeLayout video = (RelativeLayout) mRootView.findViewById(R.id.video);
                            video.setVisibility(View.VISIBLE);
                            // The thumbnail comes from the local file path stored on the
                            // measurement, not from the video object.
                            Bitmap bMap = ThumbnailUtils.createVideoThumbnail(measurement.getString("videoLocalPathAndroid"), MediaStore.Images.Thumbnails.MINI_KIND);
                            if (timer_list.size() > 0) {
                                TextView video_time = (TextView) mRootView.findViewById(R.id.video_time);
                                // Only the text before the first ';' of the last entry is shown.
                                // For example, "a;b" shows "a". An empty list leaves the time view
                                // unchanged.
                                String last_time = timer_list.get(timer_list.size() - 1).split(";")[0];
                                video_time.setText(last_time);
                            }
                            ImageView vide_thumbnail = (ImageView) mRootView.findViewById(R.id.vide_thumbnail);
                            vide_thumbnail.setImageBitmap(bMap);
                            video.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    //only play if a local video path is stored
                                    if (measurement.getString("videoLocalPathAndroid") != null) {
                                        Intent intent = new Intent(getActivity(), Constants.PlayVideoActivityClass);
                                        Bundle bundle = new Bundle();
                                        bundle.putStringArrayList("time_array", timer_list);
                                        bundle.putString("video_path", measurement.getString("videoLocalPathAndroid"));
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    } else {
                                        Toast.makeText(getActivity(), "Video does not exists.", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    }
                }
            });
        }
    }

    /**
     * Hidden (GONE) in the general app build. Otherwise throwType selects the icon.
     */
    private void setUpHittingPitchingIcon() {
        ImageView hitting_pitching_icon = (ImageView) mRootView.findViewById(R.id.hitting_pitching_icon);
        if (Constants.GeneralApp) {
            hitting_pitching_icon.setVisibility(View.GONE);
        } else {
            // Type 0 uses INVISIBLE rather than GONE, so the icon's space in the layout is kept.
            // Type 2 shows the bat, and every other value shows the glove.
            if (measurement.getInt("throwType") == 0) {
                hitting_pitching_icon.setVisibility(View.INVISIBLE);
            } else if (measurement.getInt("throwType") == 2) {
                hitting_pitching_icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.bat_black));
            } else {
                hitting_pitching_icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.glove));
            }
        }
    }

    private void setUpPersonalBestPowerIndexAvgAndIndex() {
        // Compares this throw against the selected player's other measurements, narrowed to the
        // same pitch_type only when this record has one.
        ParseQuery<ParseObject> measurementQuery = ParseQuery.getQuery("Measurement");
        if (!HelperFunctions.isNetworkAvailabel(getActivity())) {
            measurementQuery.fromLocalDatastore();
        }
        if (measurement.getString("pitch_type") != null) {
            measurementQuery.whereEqualTo("pitch_type", measurement.getString("pitch_type"));
        }
        // Requires a logged-in current user. The player filter is the selected_player pointer on
        // that user.
        measurementQuery.whereEqualTo("player", ParseUser.getCurrentUser().getParseObject("selected_player"));
        measurementQuery.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> objects, ParseException e) {
                // A failed query, or one that finds none of the player's measurements, leaves the
                // figures empty; only the overlay is hidden.
                if (e != null || objects.isEmpty()) {
                    mRootView.findViewById(R.id.progress).setVisibility(View.GONE);
                    return;
                }
                TextView avg_speed_value = (TextView) mRootView.findViewById(R.id.avg_speed_value);
                TextView personal_best_value = (TextView) mRootView.findViewById(R.id.personal_best_value);
                TextView power_index_value = (TextView) mRootView.findViewById(R.id.power_index_value);
                TextView accu_index_value = (TextView) mRootView.findViewById(R.id.accu_index_value);

                if (Constants.GeneralApp) {
                    RelativeLayout accu_index_container = (RelativeLayout) mRootView.findViewById(R.id.accu_index_container);
                    accu_index_container.setVisibility(View.INVISIBLE);
                }
                // Integer accumulators. The sum of many int speeds is held in an int.
                int speed_sum = 0;
                int personal_best = 0;
                int in_inner_pitch_zone = 0;
                for (ParseObject meassurement : objects) {
                    speed_sum += meassurement.getInt("speed");
                    // The best value starts at 0, so a list whose speeds are all 0 or below
                    // reports a best of 0.
                    if (meassurement.getInt("speed") > personal_best) {
                        personal_best = meassurement.getInt("speed");
                    }
                    if (meassurement.getBoolean("inInnerPitchZone")) {
                        in_inner_pitch_zone++;
                    }
                }
                // The average uses integer division before unit conversion, so the fraction is
                // dropped. For example, speeds 70 and 71 give 141 / 2 = 70. The early return above
                // rules out an empty list here.
                double speed = SpeedUnitFragment.getSpeed(speed_sum / objects.size(), mSettings.getInt("speedUnit", 0));
                if (Double.isInfinite(speed)) {
                    speed = 0;
                }
                avg_speed_value.setText(String.format(Locale.ENGLISH, "%.0f", speed));
                double best_speed = SpeedUnitFragment.getSpeed(personal_best, mSettings.getInt("speedUnit", 0));
                personal_best_value.setText(String.format(Locale.ENGLISH, "%.0f", best_speed));

                // Both this speed and the best are converted with the same unit, so the ratio
                // below does not depend on the unit chosen.
                double pitch_speed = SpeedUnitFragment.getSpeed(measurement.getInt("speed"), mSettings.getInt("speedUnit", 0));
                // Power index is this throw's speed as a percent of the personal best. For
                // example, 72 against a best of 80 gives 90. A zero best gives infinity, or NaN
                // when the speed is zero too, and either is shown as 0.
                double power_index = (pitch_speed / best_speed) * 100;
                if (Double.isInfinite(power_index) || Double.isNaN(power_index)) {
                    power_index = 0;
                }
                power_index_value.setText(String.format(Locale.ENGLISH, "%.0f", power_index));

                // Share of the listed measurements flagged inInnerPitchZone, computed in double.
                // For example, 3 of 4 gives 75.
                double in_inner_pitch_zone_index = (double) in_inner_pitch_zone / objects.size() * 100;
                accu_index_value.setText(String.format(Locale.ENGLISH, "%.0f", in_inner_pitch_zone_index));

                // With figures to show, the overlay is hidden only here, after they are filled.
                RelativeLayout progress = (RelativeLayout) mRootView.findViewById(R.id.progress);
                progress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * White in the general app build and black otherwise, so the icon matches that build's
     * styling.
     */
    private void setColor(ImageView icon) {
        if (Constants.GeneralApp) {
            icon.setColorFilter(Color.WHITE);
        } else {
            icon.setColorFilter(Color.BLACK);
        }
    }

    /**
     * Registers the share action. The snapshot is taken on each click, so it reflects the views as
     * they look at that moment.
     */
    private void setUpShareOption() {
        ImageView share = (ImageView) mRootView.findViewById(R.id.share);
        setColor(share);
        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RelativeLayout pitch_result_main = (RelativeLayout) mRootView.findViewById(R.id.pitch_result_main);
                RelativeLayout ball_in_play_main = (RelativeLayout) mRootView.findViewById(R.id.ball_in_play_main);
                DrawingPitchLocationSelectedView image_pitch_location = (DrawingPitchLocationSelectedView) mRootView.findViewById(R.id.image_pitch_location);
                RelativeLayout detailed_statistic = (RelativeLayout) mRootView.findViewById(R.id.detailed_statistic_wrapped);
                // The fourth row may have been hidden by the video view. It is made visible again
                // before the snapshot whenever any detail block is showing, so the shared image
                // contains it, and hidden again after it while the video row shows. When all
                // three blocks are gone it stays hidden.
                if (pitch_result_main.getVisibility() == View.GONE && ball_in_play_main.getVisibility() == View.GONE && image_pitch_location.getVisibility() == View.GONE) {
                } else {
                    LinearLayout fourth = (LinearLayout) mRootView.findViewById(R.id.fourth);
                    fourth.setVisibility(View.VISIBLE);
                }
                // The wrapper is drawn into its drawing cache. createBitmap copies it, so the copy
                // survives when the cache is disabled on the next line.
                detailed_statistic.setDrawingCacheEnabled(true);
                detailed_statistic.buildDrawingCache(true);
                Bitmap b = Bitmap.createBitmap(detailed_statistic.getDrawingCache());
                detailed_statistic.setDrawingCacheEnabled(false);
                // Puts the layout back the way setUpVideoView left it: when the video row is
                // visible, the fourth row is hidden again after the snapshot.
                if (mRootView.findViewById(R.id.video).getVisibility() == View.VISIBLE) {
                    mRootView.findViewById(R.id.fourth).setVisibility(View.GONE);
                }
                shareBitmap(b);
            }
        });
    }

    /**
     * Writes the bitmap to a fixed file, statistics.png, in the external storage root and offers
     * it to any app that accepts image/png. Any exception is only printed, so a failure shows no
     * message.
     */
    private void shareBitmap(Bitmap bitmap) {
        try {
            File file = new File(Environment.getExternalStorageDirectory(), "statistics.png");
            // Any earlier snapshot is removed first. If the delete fails, the user is asked to
            // retry and nothing is written or sent.
            if (file.exists()) {
                boolean deleted = file.delete();
                if (!deleted) {
                    Toast.makeText(getActivity(), "Something went wrong. Please retry.", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            Uri intentUri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The URI only names the file, so creating it before the file is written is fine.
                // It must match a provider declared for this authority.
                intentUri = FileProvider.getUriForFile(getActivity(), "com.myfileprovider", file);
            } else {
                intentUri = Uri.fromFile(file);
            }
            FileOutputStream fOut = new FileOutputStream(file);
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            fOut.flush();
            fOut.close();

            Intent intent = new Intent(Intent.ACTION_SEND);//Create a new sending intent
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);//Grant the receiver read access to the uri
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra(Intent.EXTRA_STREAM, intentUri); //Add the picture uri
            intent.setType("image/png");
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * In the general app build, the location view is simply hidden. Otherwise a one-shot listener
     * records its size once layout has measured it.
     */
    private void setUpPitchLocation() {
        final DrawingPitchLocationSelectedView image_pitch_location = (DrawingPitchLocationSelectedView) mRootView.findViewById(R.id.image_pitch_location);
        if (Constants.GeneralApp) {
            image_pitch_location.setVisibility(View.GONE);
        } else {
            ViewTreeObserver vto = image_pitch_location.getViewTreeObserver();
            vto.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    // The listener removes itself on its first call, so the size is captured only
                    // once.
                    image_pitch_location.getViewTreeObserver().removeOnPreDrawListener(this);
                    finalHeight = image_pitch_location.getMeasuredHeight();
                    finalWidth = image_pitch_location.getMeasuredWidth();
                    // Returning true lets the pending draw go ahead.
                    return true;
                }
            });
        }
    }

    /**
     * Loads two weights of the same family from assets and applies each to its list of views.
     */
    private void setUpFonts() {
        Typeface typeFace = Typeface.createFromAsset(getActivity().getAssets(), "fonts/TitilliumWeb-Bold.ttf");
        Typeface typeFaceSemi = Typeface.createFromAsset(getActivity().getAssets(), "fonts/TitilliumWeb-SemiBold.ttf");
        // Every id in both arrays must name a TextView in the inflated layout, because each one is
        // cast and then used without a check.
        int[] ids_bold = new int[]{R.id.date_text, R.id.speed_value, R.id.speed_mph,
                R.id.personal_best_text, R.id.personal_best_mph, R.id.average_speed_text, R.id.power_index_text,
                R.id.accu_index_text, R.id.avg_speed_mph, R.id.pitch_resulet_text, R.id.pitch_resulet_value_text,
                R.id.ball_in_play_text, R.id.ball_in_play_value_text, R.id.pitch_location
        };

        int[] ids_semi_bold = new int[]{R.id.count, R.id.video_time, R.id.pitch_type, R.id.personal_best_value,
                R.id.avg_speed_value, R.id.power_index_value, R.id.accu_index_value
        };

        for (int id : ids_bold) {
            TextView textView = (TextView) mRootView.findViewById(id);
            textView.setTypeface(typeFace);
        }

        for (int id : ids_semi_bold) {
            TextView textView = (TextView) mRootView.findViewById(id);
            textView.setTypeface(typeFaceSemi);
        }
    }
}
