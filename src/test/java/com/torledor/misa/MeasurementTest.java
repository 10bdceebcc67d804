/*
 * Tests the measurement screen with the radar helper from AppTest. A reading goes through the
 * yes/no prompt, optional pitch questions and saving, in single or continuous mode, online,
 * offline, and when the server refuses the save. The opening cases cover a new player, a password
 * changed elsewhere and a signed-out user. Saved rows are checked on the server through
 * savedMeasurements, or in the local datastore with fromLocalDatastore.
 */
package com.torledor.misa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.torledor.misa.core.R;
import com.torledor.misa.core.client.activities.LoginActivity;
import com.torledor.misa.core.client.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class MeasurementTest extends AppTest {
    /**
     * Set by each test, directly or through openConnected, before text() is used.
     */
    private MainActivity main;

    @Before
    public void logIn() throws Exception {
        signUp(newEmail(), "secret");
    }

    /**
     * Reads from the current main; throws if the id is missing or is not a TextView.
     */
    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void openConnected() {
        // Opens the screen, connects the device and waits until the count shows 0 before any
        // reading is sent.
        main = openMain();
        connect(main);
        waitFor(() -> text(R.id.textView_count_num).equals("0"));
    }

    /**
     * Server-side measurements of the selected player, used to check what a reading really saved.
     */
    private List<ParseObject> savedMeasurements() throws Exception {
        return ParseQuery.getQuery("Measurement").whereEqualTo("player",
                com.parse.ParseUser.getCurrentUser().getParseObject("selected_player")).find();
    }

    @Test
    public void theScreenOpensOnTodaysTrainingOfTheNewPlayer() throws Exception {
        main = openMain();
        waitFor(() -> text(R.id.textView_count_num).equals("0"));

        // A new player starts at zero with the mph unit, and after a further idle a Training for
        // that player exists on the server.
        assertEquals("Test Pitcher", text(R.id.textView_player_name));
        assertEquals("My Team", text(R.id.textView_player_group));
        assertEquals("0", text(R.id.textViewmaximal_num));
        assertEquals("mph", text(R.id.textView_maximal_unit));
        idle(500);
        assertTrue(ParseQuery.getQuery("Training").whereEqualTo("player",
                com.parse.ParseUser.getCurrentUser().getParseObject("selected_player")).count() > 0);
    }

    @Test
    public void afterThePasswordChangedElsewhereTheScreenOpensAndAsksToWaitForItsData() throws Exception {
        openConnected();
        // The password is changed through the REST helper, outside the app's own session.
        rest("PUT", "users/" + com.parse.ParseUser.getCurrentUser().getObjectId(), "{\"password\":\"changed\"}");

        // Coming back through drawer entry 0 still shows the player, but confirming a reading
        // gives the wait-for-data toast.
        drawer(main, 0);
        idle(1000);
        assertEquals("Test Pitcher", text(R.id.textView_player_name));
        click(main.findViewById(R.id.main_button));
        radar.pitch(80);
        waitFor(() -> main.findViewById(R.id.yes_no).getVisibility() == View.VISIBLE);
        click(main.findViewById(R.id.yes));
        assertEquals("Please wait for data to be downloaded from server. Try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void afterSigningOutTheScreenOpensTheLogInScreen() {
        main = openMain();
        waitFor(() -> text(R.id.textView_count_num).equals("0"));
        // After logOut, opening the measurement entry again starts LoginActivity.
        com.parse.ParseUser.logOut();

        drawer(main, 0);
        assertTrue(startNext(main) instanceof LoginActivity);
    }

    @Test
    public void aSingleReadingShowsYesNoAndYesSavesIt() throws Exception {
        openConnected();
        // Single mode: the radar measures after the button is pressed, stops once a reading
        // arrives, and 80.47 shows as 50.
        click(main.findViewById(R.id.main_button));
        assertTrue(radar.isMeasuring());

        radar.pitch(80.47);
        waitFor(() -> main.findViewById(R.id.yes_no).getVisibility() == View.VISIBLE);
        assertEquals("50", text(R.id.speed_text));
        assertTrue(!radar.isMeasuring());

        // Yes saves the reading: with one reading the count is 1 and max and average are both 50,
        // and the server row holds 80 as speed.
        click(main.findViewById(R.id.yes));
        waitFor(() -> text(R.id.textView_count_num).equals("1"));

        assertEquals("50", text(R.id.textViewmaximal_num));
        assertEquals("50", text(R.id.textView_average_num));
        List<ParseObject> saved = savedMeasurements();
        assertEquals(1, saved.size());
        assertEquals(80, saved.get(0).getInt("speed"));
    }

    @Test
    public void noDiscardsTheReading() throws Exception {
        openConnected();
        click(main.findViewById(R.id.main_button));
        radar.pitch(70);
        waitFor(() -> main.findViewById(R.id.yes_no).getVisibility() == View.VISIBLE);

        // No saves nothing and brings back the start view with the count still at 0.
        click(main.findViewById(R.id.no));
        idle(500);

        assertEquals(View.VISIBLE, main.findViewById(R.id.start).getVisibility());
        assertEquals("0", text(R.id.textView_count_num));
        assertTrue(savedMeasurements().isEmpty());
    }

    @Test
    public void goWithoutADeviceSaysSo() {
        main = openMain();
        click(main.findViewById(R.id.main_button));
        // Without connect the button only shows the toast, and radar.lastFrame(1) stays null.
        assertEquals("Device not connected to Velomark", ShadowToast.getTextOfLatestToast());
        assertNull(radar.lastFrame(1));
    }

    @Test
    public void continuousModeSavesAndCountsEachReading() throws Exception {
        openConnected();
        click(main.findViewById(R.id.continuous));
        // Turning continuous mode on sends a frame whose element at index 3 is 1.
        assertEquals(1, radar.lastFrame(2)[3]);
        click(main.findViewById(R.id.main_button));

        // Continuous mode saves each reading with no yes click and keeps measuring: 60 and 100
        // give count 2 and max 62.
        radar.pitch(60);
        radar.pitch(100);
        waitFor(() -> text(R.id.textView_count_num).equals("2"));

        assertEquals("62", text(R.id.textViewmaximal_num));
        assertEquals(2, savedMeasurements().size());
        assertTrue(radar.isMeasuring());
    }

    /**
     * Single-mode helper: press, one reading, wait for the prompt, accept; the caller must have
     * connected first.
     */
    private void acceptAReading(double speed) {
        click(main.findViewById(R.id.main_button));
        radar.pitch(speed);
        waitFor(() -> main.findViewById(R.id.yes_no).getVisibility() == View.VISIBLE);
        click(main.findViewById(R.id.yes));
        idle(300);
    }

    /** Taps the pitch location at the given share of its width and height. */
    private void tapZone(float x, float y) {
        // Sends a down and an up at the same point, computed from the view's current size; before
        // layout the size is 0 and both land at the top-left corner.
        View zone = main.findViewById(R.id.image_pitch_location);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            zone.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, zone.getWidth() * x, zone.getHeight() * y, 0));
        }
    }

    private static String label(View option) {
        // Option views are groups whose second child holds the visible label, so saved strings are
        // compared with what the screen showed rather than with fixed text.
        return ((TextView) ((ViewGroup) option).getChildAt(1)).getText().toString();
    }

    @Test
    public void thePitchFlowStoresEachAnswerOnTheMeasurement() throws Exception {
        main = openMain();
        // All four pitch-question switches are written with commit before connect, so they are in
        // place before the first reading.
        main.getSharedPreferences("TorledorPrefs", Context.MODE_PRIVATE).edit().putBoolean("pitch_type", true)
                .putBoolean("pitch_zone", true).putBoolean("pitch_results", true).putBoolean("ball_in_play", true).commit();
        connect(main);
        waitFor(() -> text(R.id.textView_count_num).equals("0"));
        acceptAReading(120);

        View curveball = main.findViewById(R.id.pitch_type_curveball);
        String pitchType = label(curveball);
        click(curveball);
        idle(300);
        // A tap 30 percent across and half way down, which the saved row records as inside the
        // inner zone with pitchZoneX 0.3.
        tapZone(0.3f, 0.5f);
        idle(300);
        View ballInPlay = main.findViewById(R.id.ball_in_play);
        String pitchResult = label(ballInPlay);
        click(ballInPlay);
        idle(300);
        View homeRun = main.findViewById(R.id.home_run);
        String gameResult = label(homeRun);
        click(homeRun);
        // The null check comes first because text() throws while the count view is not in the
        // hierarchy.
        waitFor(() -> main.findViewById(R.id.textView_count_num) != null && text(R.id.textView_count_num).equals("1"));

        ParseObject saved = savedMeasurements().get(0);
        assertEquals(120, saved.getInt("speed"));
        assertEquals(pitchType, saved.getString("pitch_type"));
        assertTrue(saved.getBoolean("inInnerPitchZone"));
        assertEquals(0.3, saved.getDouble("pitchZoneX"), 0.01);
        assertEquals(pitchResult, saved.getString("pitch_result"));
        assertEquals(gameResult, saved.getString("game_result"));
    }

    @Test
    public void aPitchOutsideTheInnerZoneIsMarkedSo() throws Exception {
        main = openMain();
        // Only the zone question is switched on here; pitch_type is never set, and the saved row
        // has no pitch type.
        main.getSharedPreferences("TorledorPrefs", Context.MODE_PRIVATE).edit().putBoolean("pitch_zone", true)
                .putBoolean("pitch_results", false).putBoolean("ball_in_play", false).commit();
        connect(main);
        waitFor(() -> text(R.id.textView_count_num).equals("0"));
        acceptAReading(90);

        // A tap 10 percent down from the top edge falls outside the inner zone.
        tapZone(0.5f, 0.1f);
        waitFor(() -> main.findViewById(R.id.textView_count_num) != null && text(R.id.textView_count_num).equals("1"));

        ParseObject saved = savedMeasurements().get(0);
        assertTrue(!saved.getBoolean("inInnerPitchZone"));
        assertEquals(null, saved.getString("pitch_type"));
    }

    @Test
    public void offlineTheScreenReadsAndSavesThroughTheLocalDatastore() throws Exception {
        main = openMain();
        connect(main);
        waitFor(() -> text(R.id.textView_count_num).equals("0"));
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        acceptAReading(100);
        waitFor(() -> text(R.id.textView_count_num).equals("1"));

        // The reading still counts, 100 shows as 62, and one unsaved copy sits in the local
        // datastore.
        assertEquals("62", text(R.id.textViewmaximal_num));
        assertEquals(1, ParseQuery.getQuery("Measurement").fromLocalDatastore().whereEqualTo("isSaved", false).find().size());
    }

    @Test
    public void aReadingTheServerRefusesIsKeptForLaterSaving() throws Exception {
        openConnected();
        // Today's training is deleted on another device, so the server refuses the update of it.
        for (ParseObject training : ParseQuery.getQuery("Training").whereEqualTo("player",
                com.parse.ParseUser.getCurrentUser().getParseObject("selected_player")).find()) {
            rest("DELETE", "classes/Training/" + training.getObjectId(), null);
        }

        // With the training gone the save fails, and the reading stays in the local datastore with
        // isSaved false.
        acceptAReading(100);
        assertEquals(1, ParseQuery.getQuery("Measurement").fromLocalDatastore().whereEqualTo("isSaved", false).find().size());
    }
}
