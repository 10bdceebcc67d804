package com.torledor.misa;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.bluetooth.BluetoothAdapter;
import android.widget.EditText;
import android.widget.ListView;

import com.torledor.misa.core.R;
import com.torledor.misa.core.client.activities.MainActivity;
import com.torledor.misa.core.client.fragments.TorledorListFragment;
import com.torledor.misa.standin.TorledorDevice;

import com.parse.ParseException;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric against the local Parse server: helpers to wait for the app's
 * background work and to follow it from screen to screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final TorledorDevice radar = new TorledorDevice("C0:FF:EE:00:00:01");

    /** The main screen of a logged-in user, with Bluetooth on and the radar near. */
    protected MainActivity openMain() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        radar.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(300);
        return main;
    }

    /** The main screen of a new user, once the app has made the user's team and player. */
    protected MainActivity openMainWithPlayer() throws ParseException {
        signUp(newEmail(), "secret");
        MainActivity main = openMain();
        waitFor(() -> ParseUser.getCurrentUser().getParseObject("selected_player") != null);
        return main;
    }

    /** Opens the device list from the menu and waits until it shows the given number of radars. */
    protected static ListView deviceList(MainActivity main, int radars) {
        shadowOf(main).clickMenuItem(R.id.action_bluetooth);
        idle(300);
        TorledorListFragment list = (TorledorListFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        ListView devices = list.getView().findViewById(R.id.torledor_list);
        waitFor(() -> devices.getAdapter().getCount() == radars);
        return devices;
    }

    /** Opens the device list from the menu and chooses the radar there. */
    protected TorledorListFragment chooseRadar(MainActivity main) {
        ListView devices = deviceList(main, 1);
        TorledorListFragment list = (TorledorListFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
        devices.getAdapter().getView(0, null, devices).performClick();
        return list;
    }

    protected void connect(MainActivity main) {
        chooseRadar(main);
        waitFor(main::isConnected);
        idle(1500);
    }

    protected static void drawer(MainActivity main, int position) {
        ((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, position, position);
        idle(300);
    }

    /** Runs the main looper until the condition holds, while Parse works in the background. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Lets the app run for the given time, on the main looper and in the background. */
    protected static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    protected static String newEmail() {
        return "u" + UUID.randomUUID().toString().substring(0, 12) + "@example.com";
    }

    /** Signs a new user up on the server, who is then the current user. */
    protected static ParseUser signUp(String email, String password) throws ParseException {
        ParseUser user = new ParseUser();
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(password);
        user.put("full_name", "Test Pitcher");
        user.signUp();
        return user;
    }

    /** Asks the Parse server's REST API with the master key, past the app's Parse SDK and the objects it holds. */
    protected static JSONObject rest(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("parse.server") + path).openConnection();
        connection.setRequestMethod(method);
        connection.setRequestProperty("X-Parse-Application-Id", "YOUR_PARSE_APPLICATION_ID");
        connection.setRequestProperty("X-Parse-Master-Key", "localMasterKey");
        connection.setRequestProperty("Content-Type", "application/json");
        if (body != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** Starts the activity that the given one asked for last, as Android would. */
    protected static Activity startNext(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        try {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
