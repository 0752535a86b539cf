/*
 * Answers whether the device has a connected active network. It returns false for a null context,
 * a missing ConnectivityManager, no active network or any exception, so callers can treat false as
 * offline.
 */
package com.lorrolor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state as reported by the ConnectivityManager's active network.
 */
public class Connectivity {

    private Connectivity() {
    }

    public static boolean isNetworkOnline(Context context) {
        if (context == null) {
            return false;
        }
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            NetworkInfo info = cm.getActiveNetworkInfo();
            // With no active network, getActiveNetworkInfo gives null, which counts as offline.
            return info != null && info.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
