/*
 * Turns the active network into one small integer that callers can branch on.
 */
package com.torledor.misa.core.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells the connection type: 0 without a connection, else ConnectivityManager's type plus one.
 */
public class NetworkUtil {

    public static int getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A connected network of type 1 gives 2, and a missing or disconnected network gives 0, so
        // 0 never collides with a real type.
        if (activeNetwork == null || !activeNetwork.isConnected()) {
            return 0;
        }
        return activeNetwork.getType() + 1;
    }
}
