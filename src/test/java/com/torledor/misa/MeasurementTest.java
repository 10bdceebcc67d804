package com.torledor.misa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.torledor.misa.core.R;
import com.torledor.misa.core.client.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class MeasurementTest extends AppTest {
    private MainActivity main;

    @Before
    public void logIn() throws Exception {
        signUp(newEmail(), "secret");
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    private void openConnected() {
        main = openMain();
        connect(main);
        waitFor(() -> text(R.id.textView_count_num).equals("0"));
    }

    private List<ParseObject> savedMeasurements() throws Exception {
        return ParseQuery.getQuery("Measurement").whereEqualTo("player",
                com.parse.ParseUser.getCurrentUser().getParseObject("selected_player")).find();
    }

    @Test
    public void theScreenOpensOnTodaysTrainingOfTheNewPlayer() throws Exception {
        main = openMain();
        waitFor(() -> text(R.id.textView_count_num).equals("0"));

        assertEquals("Test Pitcher", text(R.id.textView_player_name));
        assertEquals("My Team", text(R.id.textView_player_group));
        assertEquals("0", text(R.id.textViewmaximal_num));
        assertEquals("mph", text(R.id.textView_maximal_unit));
        waitFor(() -> {
            try {
                return ParseQuery.getQuery("Training").count() >= 0 && !savedTrainings().isEmpty();
            } catch (Exception e) {
                return false;
            }
        });
    }

    private List<ParseObject> savedTrainings() throws Exception {
        return ParseQuery.getQuery("Training").whereEqualTo("player",
                com.parse.ParseUser.getCurrentUser().getParseObject("selected_player")).find();
    }

    @Test
    public void aSingleReadingShowsYesNoAndYesSavesIt() throws Exception {
        openConnected();
        click(main.findViewById(R.id.main_button));
        assertTrue(radar.isMeasuring());

        radar.pitch(80.47);
        waitFor(() -> main.findViewById(R.id.yes_no).getVisibility() == View.VISIBLE);
        assertEquals("50", text(R.id.speed_text));
        assertTrue(!radar.isMeasuring());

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
        assertEquals("Device not connected to Velomark", ShadowToast.getTextOfLatestToast());
        assertNull(radar.lastFrame(1));
    }

    @Test
    public void continuousModeSavesAndCountsEachReading() throws Exception {
        openConnected();
        click(main.findViewById(R.id.continuous));
        assertEquals(1, radar.lastFrame(2)[3]);
        click(main.findViewById(R.id.main_button));

        radar.pitch(60);
        radar.pitch(100);
        waitFor(() -> text(R.id.textView_count_num).equals("2"));

        assertEquals("62", text(R.id.textViewmaximal_num));
        assertEquals(2, savedMeasurements().size());
        assertTrue(radar.isMeasuring());
    }
}
