/*
 * Starts the app under Robolectric with nobody logged in and checks the hand-off: the first
 * activity that MainActivity starts must be the log-in screen, and its button must read "Log in".
 */
package com.torledor.misa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.Button;

import com.torledor.misa.core.R;
import com.torledor.misa.core.client.activities.LoginActivity;
import com.torledor.misa.core.client.activities.MainActivity;
import com.torledor.misa.generalapp.TorledorApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {
    @Test
    public void withNobodyLoggedInTheAppOpensTheLogInScreen() {
        // TestTorledorApp extends TorledorApp, so this check still passes when Robolectric
        // substitutes the test class.
        assertTrue(RuntimeEnvironment.getApplication() instanceof TorledorApp);
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        Activity login = startNext(main);

        assertTrue(login instanceof LoginActivity);
        assertEquals("Log in", ((Button) login.findViewById(R.id.btn_login)).getText().toString());
    }
}
