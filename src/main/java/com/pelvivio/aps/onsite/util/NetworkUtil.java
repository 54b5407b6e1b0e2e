/*
 * Answers two connectivity questions from the active network that the system ConnectivityManager
 * reports: whether any network is connected or connecting, and whether that network is Wi-Fi or
 * something else. Both go through getActiveNetworkInfo, which turns a null context or a missing
 * service into null. Every such failure therefore reads as not connected.
 */
package com.pelvivio.aps.onsite.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Connectivity checks for the app. The context may be null before the application's onCreate;
 * that counts as no network.
 */
public class NetworkUtil {

    public static final int TYPE_NOT_CONNECTED = 0;
    public static final int TYPE_WIFI = 1;
    public static final int TYPE_MOBILE = 2;

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        if (context == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo activeNetwork = getActiveNetworkInfo(context);
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * @return TYPE_WIFI, TYPE_MOBILE or TYPE_NOT_CONNECTED.
     */
    public static int getConnectivityStatus(Context context) {
        NetworkInfo activeNetwork = getActiveNetworkInfo(context);
        // A network that is still connecting counts as connected, the same rule isNetworkAvailable
        // uses.
        if (activeNetwork == null || !activeNetwork.isConnectedOrConnecting()) {
            return TYPE_NOT_CONNECTED;
        }
        if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
            return TYPE_WIFI;
        }
        // Every connected type other than Wi-Fi, such as Ethernet, is reported as TYPE_MOBILE.
        return TYPE_MOBILE;
    }
}
