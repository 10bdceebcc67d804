/*
 * Checks that settings choices are saved in the TorledorPrefs shared preferences and then shown on
 * screen or written to the radar. Before each test, a new account is signed up, the main screen is
 * opened and connected, and drawer entry 3 is chosen. The prefs() and text() helpers always read
 * from the activity currently held in main, which reopen() replaces.
 */
package com.torledor.misa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.SeekBar;
import android.widget.TextView;

import com.parse.ParseUser;
import com.torledor.misa.core.R;
import com.torledor.misa.core.client.activities.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SettingsTest extends AppTest {
    private MainActivity main;
    private String email;

    @Before
    public void openSettings() throws Exception {
        // Each test gets a new address, so its account is separate from every other test's,
        // including the e-mail the profile test checks.
        email = newEmail();
        signUp(email, "secret");
        main = openMain();
        connect(main);
        drawer(main, 3);
    }

    private SharedPreferences prefs() {
        return main.getSharedPreferences("TorledorPrefs", Context.MODE_PRIVATE);
    }

    private String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /** Android leaves a chooser screen back on the settings; here the screens start again. */
    private void reopen() {
        // Assigning main here makes prefs() and text() read the rebuilt activity, so the values
        // checked afterwards must have survived the restart.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(300);
        drawer(main, 3);
    }

    @Test
    public void theSpeedUnitIsStoredAndShownBack() {
        click(main.findViewById(R.id.speed_unit));
        // Gives the chooser time to appear before its kmh entry is looked up by id.
        idle(200);
        click(main.findViewById(R.id.kmh));

        // Choosing kmh is expected to store 1; 0 is only the fallback used when nothing was
        // stored.
        assertEquals(1, prefs().getInt("speedUnit", 0));
        reopen();
        assertEquals("kmh", text(R.id.speed_unit_text));
        assertEquals("8 kmh", text(R.id.speed_text));
    }

    @Test
    public void theMeasureDirectionIsStoredAndSentToTheRadar() {
        click(main.findViewById(R.id.measure_direction));
        idle(200);
        click(main.findViewById(R.id.outgoing));
        idle(300);

        assertEquals(-1, prefs().getInt("measure_direction", 0));
        assertEquals(-1, radar.lastFrame(2)[4]);
    }

    @Test
    public void theMinimumSpeedBarsAreStoredAndSentInTheirMode() {
        SeekBar single = main.findViewById(R.id.seek_bar);
        single.setProgress(22);
        shadowOf(single).getOnSeekBarChangeListener().onStopTrackingTouch(single);
        idle(300);
        // Progress 22 must come out as 30, both in minSpeed and in byte 1 of the frame that
        // lastFrame(2) returns, while the speed text shows it as 19 mph.
        assertEquals(30, prefs().getInt("minSpeed", 8));
        assertEquals(30, radar.lastFrame(2)[1]);
        assertEquals("19 mph", text(R.id.speed_text));

        // The frame count is taken before the continuous bar moves, so the equality below proves
        // that no frame was added.
        int frames = radar.frames.size();
        SeekBar continuous = main.findViewById(R.id.seek_bar_continuous);
        continuous.setProgress(20);
        shadowOf(continuous).getOnSeekBarChangeListener().onStopTrackingTouch(continuous);
        idle(300);
        assertEquals(60, prefs().getInt("minSpeedContinuous", 50));
        assertEquals("continuous mode is off, so nothing is sent", frames, radar.frames.size());
    }

    @Test
    public void theProfileShowsTheUser() {
        click(main.findViewById(R.id.your_profile));
        idle(200);

        // The expected full name has to match whatever signUp puts on the account.
        assertEquals("Test Pitcher", text(R.id.full_name));
        assertEquals(email, text(R.id.email));
        assertEquals(email, ParseUser.getCurrentUser().getEmail());
    }
}
