/*
 * Covers MainActivity's Bluetooth side: turning the adapter on, listing, choosing, reconnecting,
 * switching and dropping radars, and the radar settings screen, with TorledorDevice objects
 * answering as radars. The Before method signs up a new user, so every test starts logged in.
 * Connection state is checked through the toolbar icon's drawable, the isConnected and
 * getSelectedDevice getters, and the frames the radar received.
 */
package com.torledor.misa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torledor.misa.core.R;
import com.torledor.misa.core.client.activities.MainActivity;
import com.torledor.misa.core.client.fragments.EnableBluetoothFragment;
import com.torledor.misa.core.client.fragments.TorledorListFragment;
import com.torledor.misa.standin.TorledorDevice;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

public class BluetoothTest extends AppTest {

    @Before
    public void logIn() throws Exception {
        signUp(newEmail(), "secret");
    }

    /**
     * Reads which drawable resource the Bluetooth menu icon was created from, so connected and
     * not-connected states can be told apart.
     */
    private static int menuIcon(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.my_toolbar);
        return shadowOf(toolbar.getMenu().findItem(R.id.action_bluetooth).getIcon()).getCreatedFromResId();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    @Test
    public void withBluetoothOffTheDialogAsksTheSystemToTurnItOn() {
        // The adapter is off before the activity is built, so onCreate puts
        // EnableBluetoothFragment under the tag "dialog".
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(300);
        EnableBluetoothFragment dialog = (EnableBluetoothFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");

        click(dialog.getView().findViewById(R.id.enable_bluetooth_button));
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // Request code 2 must match the fragment's constant, or MainActivity would not know which
        // result it got.
        assertEquals(2, request.requestCode);

        // The adapter is turned on before the result arrives, as if the user had accepted the
        // system prompt, and the activity then removes the dialog.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle(300);
        assertFalse(dialog.isAdded());
    }

    @Test
    public void withBluetoothOffTheDeviceMenuSaysSo() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_bluetooth);
        idle(300);
        // With the adapter off, the device menu shows a toast instead of opening the list.
        assertTrue(ShadowToast.showedToast("Bluetooth not enabled."));
    }

    @Test
    public void choosingTheFoundRadarConnectsSendsTheSettingsAndKeepsItAsDefault() {
        MainActivity main = openMain();
        // Before any connection the icon is the not-connected drawable.
        assertEquals(R.drawable.not_connected_torledor, menuIcon(main));

        TorledorListFragment list = chooseRadar(main);
        waitFor(main::isConnected);
        idle(1500);

        assertFalse(list.isAdded());
        assertEquals(R.drawable.connected_torledor, menuIcon(main));
        // The radar's last frame of kind 2 must match these bytes exactly.
        assertArrayEquals(new byte[]{2, 8, 50, 0, 0, 1}, radar.lastFrame(2));
        // The chosen radar's address is kept in TorledorPrefs under default_device, which the next
        // test relies on.
        assertEquals(radar.getAddress(), main.getSharedPreferences("TorledorPrefs", Context.MODE_PRIVATE)
                .getString("default_device", ""));
        // Both versions are the ones the radar reported during connection.
        assertArrayEquals(new String[]{"1.0.0", "1.0.0"}, main.getVersions());
    }

    @Test
    public void theDefaultRadarIsConnectedAgainOnTheNextStart() {
        // openMain is used here only to reach the preferences, and commit writes at once, so the
        // second MainActivity built below already sees the default address.
        openMain().getSharedPreferences("TorledorPrefs", Context.MODE_PRIVATE).edit()
                .putString("default_device", radar.getAddress()).commit();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // No list is opened here: the new activity connects to the saved radar by itself, and no
        // dialog is left showing.
        waitFor(main::isConnected);

        assertEquals(radar.getAddress(), main.getSelectedDevice().getAddress());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void theListShowsTheBatteryAndChoosingTheRadarAgainDisconnects() {
        MainActivity main = openMain();
        connect(main);

        // deviceList waits until exactly one row is listed, so the row read below is this radar.
        ListView devices = deviceList(main, 1);
        View row = devices.getAdapter().getView(0, null, devices);
        assertEquals("87%", text(row, R.id.torledor_battery_level));
        assertEquals("Torledor", text(row, R.id.torledor_name));

        // Clicking the radar that is already connected disconnects it and clears the selected
        // device.
        row.performClick();
        idle(300);

        assertFalse(main.isConnected());
        assertNull(main.getSelectedDevice());
        assertEquals(R.drawable.not_connected_torledor, menuIcon(main));
    }

    @Test
    public void choosingASecondRadarWhileOneIsConnectedSwitchesToIt() {
        MainActivity main = openMain();
        connect(main);
        // A second radar starts advertising while the first stays connected, so the list must show
        // two rows.
        TorledorDevice second = new TorledorDevice("C0:FF:EE:00:00:02");
        second.start();

        ListView devices = deviceList(main, 2);
        for (int i = 0; i < 2; i++) {
            // Rows are matched by device rather than by position, since the order in which the two
            // radars were found is not fixed.
            if (second.device().equals(devices.getAdapter().getItem(i))) devices.getAdapter().getView(i, null, devices).performClick();
        }
        idle(1500);

        assertTrue(main.isConnected());
        assertEquals(second.getAddress(), main.getSelectedDevice().getAddress());
        assertEquals(R.drawable.connected_torledor, menuIcon(main));
    }

    @Test
    public void myTorledorShowsWhatTheRadarTellsAndFiveTapsShowTheUpdateButtons() {
        MainActivity main = openMain();
        connect(main);
        // Drawer position 3 leads to the screen holding the My Torledor entry.
        drawer(main, 3);
        click(main.findViewById(R.id.my_torledor));
        idle(300);

        assertEquals("Torledor", text(main.getWindow().getDecorView(), R.id.device_name));
        assertEquals("Torledor Sports", text(main.getWindow().getDecorView(), R.id.manufacturer));
        assertEquals("TR-1", text(main.getWindow().getDecorView(), R.id.model));
        assertEquals("HW 1.2", text(main.getWindow().getDecorView(), R.id.hardware_version));
        assertEquals("1.0.0", text(main.getWindow().getDecorView(), R.id.nordic_version));
        assertEquals(radar.getAddress(), text(main.getWindow().getDecorView(), R.id.id));

        View updateButtons = main.findViewById(R.id.update_buttons);
        // Four taps keep the update buttons hidden and the fifth shows them, so exactly five taps
        // are needed.
        for (int tap = 0; tap < 4; tap++) click(main.findViewById(R.id.id_container));
        assertEquals(View.GONE, updateButtons.getVisibility());
        click(main.findViewById(R.id.id_container));
        assertEquals(View.VISIBLE, updateButtons.getVisibility());
    }

    @Test
    public void aChangedSpeedRangeIsStoredAndSentToTheRadar() {
        MainActivity main = openMain();
        connect(main);
        drawer(main, 3);
        click(main.findViewById(R.id.speed_range_content));
        idle(200);

        // Choosing high stores speedRange 2, where the fallback read below is 1, and sends it to
        // the radar.
        click(main.findViewById(R.id.high));
        idle(300);

        assertEquals(2, main.getSharedPreferences("TorledorPrefs", Context.MODE_PRIVATE).getInt("speedRange", 1));
        // The sixth byte of the radar's last frame of kind 2 carries the new range.
        assertEquals(2, radar.lastFrame(2)[5]);
    }
}
