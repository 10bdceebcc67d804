/*
 * Checks what a freshly signed-up user meets on the main screen: the four-entry drawer, the
 * measurement fragment shown first, the runtime permission request with its warning on denial, and
 * the dialog that offers to buy or connect a device. Each test signs up with a new email first, so
 * every test starts as a separate account.
 */
package com.torledor.misa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import com.torledor.misa.core.R;
import com.torledor.misa.core.client.activities.MainActivity;
import com.torledor.misa.core.client.fragments.BuyTorledorFragment;
import com.torledor.misa.core.client.fragments.MeasurementFragment;
import com.torledor.misa.core.client.fragments.TorledorListFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class MainScreenTest extends AppTest {
    /**
     * Granted up front in the second test; the first test sees ten entries in the app's own
     * request, more than these six.
     */
    private static final String[] ASKED = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Before
    public void logIn() throws Exception {
        signUp(newEmail(), "secret");
    }

    @Test
    public void theMainScreenAsksForPermissionsAndWarnsWhenOneIsDenied() {
        MainActivity main = openMain();
        assertEquals(4, ((ListView) main.findViewById(R.id.left_drawer)).getAdapter().getCount());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof MeasurementFragment);

        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(10, asked.length);
        // Each result starts at 0, which is PERMISSION_GRANTED, so only the third entry is denied;
        // the results are handed back with request code 8.
        int[] results = new int[asked.length];
        results[2] = PackageManager.PERMISSION_DENIED;
        main.onRequestPermissionsResult(8, asked, results);
        idle(200);

        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
    }

    @Test
    public void withAllPermissionsTheBuyDialogOpensTheShopOrTheDeviceList() {
        // With these permissions granted the 3200 ms idle gives the buy dialog time to appear
        // under the tag "dialog" in the support fragment manager.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(ASKED);
        MainActivity main = openMain();
        idle(3200);
        BuyTorledorFragment buy = (BuyTorledorFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");

        click(buy.getView().findViewById(R.id.buy));
        Intent shop = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shop.getAction());
        assertEquals("http://vendor.example/", shop.getDataString());

        // Connect replaces the buy dialog with the device list under the same tag.
        click(buy.getView().findViewById(R.id.connect));
        idle(300);
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("dialog") instanceof TorledorListFragment);
    }
}
