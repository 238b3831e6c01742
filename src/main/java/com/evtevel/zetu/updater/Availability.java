/*
 * Asks ConnectivityManager for the active network and returns true only when one exists and
 * reports that it is connected; a missing service and no network both give false.
 */
package com.evtevel.zetu.updater;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * tells whether the device has a connected network
 */
public class Availability {
    private final Context context;

    public Availability(Context context) {
        this.context = context;
    }

    @SuppressWarnings("deprecation")
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
