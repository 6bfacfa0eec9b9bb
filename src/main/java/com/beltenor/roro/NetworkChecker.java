package com.beltenor.roro;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Answers whether the device has a connected network. The application hands it its context at
 * start.
 */
public final class NetworkChecker {
    private static Context context;

    private NetworkChecker() {
    }

    static void setContext(Context context) {
        NetworkChecker.context = context;
    }

    static boolean isConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
