/*
 * Exercises the history screens: the list of trainings grouped by day, the detail view of one
 * measurement, and its share action. Each test first saves Training and Measurement rows for the
 * player selected at setup through training(). It then either opens the list through the drawer or
 * places a DetailStatisticsFragmnet straight into the content frame with openDetail, and waits for
 * the asynchronous load before reading TextViews. Speeds are stored as given and shown scaled and
 * rounded, so stored 100 reads 62 and 140 reads 87 in the assertions.
 */
package com.torledor.misa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseUser;
import com.torledor.misa.core.R;
import com.torledor.misa.core.client.activities.MainActivity;
import com.torledor.misa.core.client.fragments.DetailStatisticsFragmnet;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.UUID;

public class HistoryTest extends AppTest {
    private MainActivity main;
    /**
     * Selected player of the signed-in user, read before each test; every training and measurement
     * built here points at it.
     */
    private ParseObject player;

    @Before
    public void openWithAPlayer() throws Exception {
        main = openMainWithPlayer();
        player = ParseUser.getCurrentUser().getParseObject("selected_player");
    }

    /** A training some days ago with a measurement for each speed, oldest first; returns the last. */
    private ParseObject training(int daysAgo, int... speeds) throws Exception {
        // Midnight of the target day: clearing the time fields before subtracting days gives every
        // training of one day the same dateWithoutTime value.
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DATE, -daysAgo);
        ParseObject training = new ParseObject("Training");
        training.put("dateWithoutTime", day.getTime());
        training.put("player", player);
        // Summary fields are saved with the training itself: count is the number of speeds and
        // best is their maximum, so (100, 140) gives count 2 and best 140; with no speeds best
        // stays 0.
        training.put("count", speeds.length);
        int best = 0;
        for (int speed : speeds) best = Math.max(best, speed);
        training.put("best", best);
        // Saved first, so each measurement's training pointer refers to an already saved row.
        training.save();
        ParseObject measurement = null;
        for (int i = 0; i < speeds.length; i++) {
            measurement = new ParseObject("Measurement");
            measurement.put("speed", speeds[i]);
            measurement.put("uuid", UUID.randomUUID().toString());
            measurement.put("training", training);
            measurement.put("player", player);
            // Each measurement is one minute after the previous one, starting at 00:01, so the
            // last speed given is the newest.
            day.add(Calendar.MINUTE, 1);
            measurement.put("createdAtDate", day.getTime());
            measurement.save();
        }
        // The newest measurement, or null when no speeds are given.
        return measurement;
    }

    /**
     * Throws if the id is missing under root or is not a TextView.
     */
    private String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private ExpandableListView trainings() {
        // Opens drawer entry 1 and waits for exactly two day groups, so callers must first create
        // trainings on two different days.
        drawer(main, 1);
        ExpandableListView list = main.findViewById(R.id.expandable_list_view);
        waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 2);
        return list;
    }

    private void openDetail(String uuid) {
        // Only uuid varies; the date and number strings are fixed because no assertion here reads
        // them.
        DetailStatisticsFragmnet detail = new DetailStatisticsFragmnet();
        Bundle bundle = new Bundle();
        bundle.putString("uuid", uuid);
        bundle.putString("date", "Dec 1\nMon");
        bundle.putString("hacky_number", "#01");
        detail.setArguments(bundle);
        // Replaces whatever is in the content frame, then idles 300 ms so the fragment is attached
        // before the caller waits on its views.
        main.getFragmentManager().beginTransaction().replace(R.id.content_frame, detail).commit();
        idle(300);
    }

    @Test
    public void trainingsAreGroupedByDayNewestFirstAndOpenTheirMeasurements() throws Exception {
        // Yesterday gets 100 then 140 and today gets 120; groups come newest first, so group 0 is
        // today.
        training(1, 100, 140);
        training(0, 120);
        ExpandableListView list = trainings();
        ExpandableListAdapter days = list.getExpandableListAdapter();

        View today = days.getGroupView(0, false, null, list);
        // Best 120 shows as 75 and best 140 as 87; count_value is the saved count.
        assertEquals("75", text(today, R.id.best_value));
        assertEquals("1", text(today, R.id.count_value));
        View yesterday = days.getGroupView(1, false, null, list);
        assertEquals("87", text(yesterday, R.id.best_value));
        assertEquals("2", text(yesterday, R.id.count_value));

        // Within a day the newest reading comes first: child 0 is the 140 reading, numbered #02
        // because it was taken second, and child 1 is the 100 reading, shown as 62.
        list.expandGroup(1);
        View newest = days.getChildView(1, 0, false, null, list);
        assertEquals("87", text(newest, R.id.speed));
        assertEquals("#02", text(newest, R.id.count));
        assertEquals("62", text(days.getChildView(1, 1, true, null, list), R.id.speed));

        // A click needs the flat position of child (1, 0), which counts every group row and
        // expanded child above it.
        int position = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
        list.performItemClick(newest, position, 0);
        idle(300);
        Fragment shown = main.getFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof DetailStatisticsFragmnet);
        // The detail loads asynchronously, so the test polls until the speed field shows the
        // clicked reading.
        waitFor(() -> text(main.getWindow().getDecorView(), R.id.speed_value).equals("87"));
    }

    @Test
    public void theDetailComparesTheSpeedWithThePlayersOtherPitches() throws Exception {
        // Two readings of the player, 100 yesterday and 50 today; the newest also gets a game
        // result so the detail shows the ball-in-play row.
        training(1, 100);
        ParseObject measurement = training(0, 50);
        measurement.put("game_result", main.getString(R.string.home_run_n));
        measurement.save();

        openDetail(measurement.getString("uuid"));
        waitFor(() -> main.findViewById(R.id.progress).getVisibility() == View.GONE);

        View root = main.getWindow().getDecorView();
        // Worked from the stored speeds: 50 shows as 31, the personal best 100 as 62, the average
        // (100+50)/2 = 75 as 47, and the power index is 50 because 50 is 50 percent of 100.
        assertEquals("31", text(root, R.id.speed_value));
        assertEquals("62", text(root, R.id.personal_best_value));
        assertEquals("47", text(root, R.id.avg_speed_value));
        assertEquals("50", text(root, R.id.power_index_value));
        // The home-run result sets both the label and the home_run drawable, while the pitch
        // result block stays hidden because none was stored.
        assertEquals(main.getString(R.string.home_run_n), text(root, R.id.ball_in_play_value_text));
        assertEquals(R.drawable.home_run, shadowOf(((android.widget.ImageView) root.findViewById(R.id.ball_in_play_img))
                .getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, root.findViewById(R.id.pitch_result_main).getVisibility());
    }

    @Test
    public void aPitchOutsideThePlayersMeasurementsShowsItsSpeedWithoutFigures() throws Exception {
        ParseObject measurement = training(0, 50);
        // Without a player pointer the uuid still finds the measurement, and the detail shows at
        // least its own speed.
        measurement.remove("player");
        measurement.save();

        openDetail(measurement.getString("uuid"));
        waitFor(() -> main.findViewById(R.id.progress).getVisibility() == View.GONE);

        assertEquals("31", text(main.getWindow().getDecorView(), R.id.speed_value));
    }

    @Test
    public void aMeasurementThatIsNotFoundGoesBackWithWrongData() {
        // An unknown uuid ends with the "Wrong data!" toast and the activity finishing.
        openDetail("no-such-measurement");
        waitFor(() -> ShadowToast.getLatestToast() != null);

        assertEquals("Wrong data!", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void shareWritesTheStatisticsImageAndSendsItThroughTheFileProvider() throws Exception {
        openDetail(training(0, 90).getString("uuid"));
        waitFor(() -> main.findViewById(R.id.progress).getVisibility() == View.GONE);

        click(main.findViewById(R.id.share));

        // The image is checked right after the click with no wait, so writing statistics.png must
        // finish within the click; the send intent carries a content URI from the file provider.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "statistics.png").length() > 0);
        Intent sent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("image/png", sent.getType());
        Uri image = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.myfileprovider", image.getAuthority());
    }
}
