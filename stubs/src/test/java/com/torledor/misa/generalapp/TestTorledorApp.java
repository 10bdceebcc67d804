/*
 * The host's side of the app under Robolectric, which takes this class in place of TorledorApp by
 * its naming rule: this host has no Google Play services, so binding to the advertising id service
 * that the Facebook SDK asks for fails, as on a device without them. Then the app starts as usual.
 */
package com.torledor.misa.generalapp;

import static org.robolectric.Shadows.shadowOf;

public class TestTorledorApp extends TorledorApp {
    @Override
    public void onCreate() {
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        super.onCreate();
    }
}
