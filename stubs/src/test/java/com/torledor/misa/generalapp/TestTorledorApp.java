/*
 * The host's side of the app under Robolectric, which takes this class in place of TorledorApp by
 * its naming rule. Each test is a new start of the app in the same JVM, so the Parse SDK's static
 * state from the last start is cleared first, as a new process would have it. This host has no
 * Google Play services, so binding to the advertising id service that the Facebook SDK asks for
 * fails, as on a device without them. The normal permissions of the manifest are granted, as
 * Android grants them at install; the phone has Bluetooth LE, and binding to the app's Bluetooth
 * service reaches that service, as Android's service manager would make it. Then the app starts
 * as usual.
 */
package com.torledor.misa.generalapp;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.torledor.misa.core.bluetooth.BluetoothLEServiceHelper;

import org.robolectric.Robolectric;

import java.lang.reflect.Method;

public class TestTorledorApp extends TorledorApp {
    @Override
    public void onCreate() {
        try {
            Method destroy = com.parse.Parse.class.getDeclaredMethod("destroy");
            destroy.setAccessible(true);
            destroy.invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        shadowOf(this).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        shadowOf(getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        super.onCreate();

        BluetoothLEServiceHelper service = Robolectric.setupService(BluetoothLEServiceHelper.class);
        Intent intent = new Intent(this, BluetoothLEServiceHelper.class);
        shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(this, BluetoothLEServiceHelper.class), service.onBind(intent));
    }
}
