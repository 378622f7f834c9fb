/*
 * Reports network state from ConnectivityManager's active network, which is null when none is up.
 */
package com.brisarix.zcast.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state checks based on the active network.
 */
public class ConnectionUtils {

    public static boolean isDataConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected();
    }

    /**
     * True only when the active network is connected and of Wi-Fi type.
     */
    public static boolean isWiFiConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The service may be unavailable; both checks then report no connection.
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }
}
