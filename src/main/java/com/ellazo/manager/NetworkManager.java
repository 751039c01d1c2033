/*
 * Decides whether the device has a connected network that calls may use. The check is static and
 * reads the active network from the system connectivity service, so callers do not need the
 * singleton, which is created lazily.
 */
package com.ellazo.manager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.openvox.voxcon.R;

import app.contact2.AppConfig;

/**
 * Tells whether a network the user allows for calls is up.
 */
public class NetworkManager {
    /**
     * Created on the first init or getInstance call and then reused.
     */
    private static NetworkManager instance;

    /**
     * Synchronized, so concurrent first calls create only one instance.
     */
    public static synchronized void init() {
        if (instance == null) {
            instance = new NetworkManager();
        }
    }

    public static synchronized NetworkManager getInstance() {
        init();
        return instance;
    }

    /**
     * A connected network counts unless it is a mobile one and calls over mobile data are off
     * (flag "ofjsidf").
     */
    public static boolean isNetworkAvailable(Context context, AppConfig config) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no connectivity service or no active network, info is null and the answer is false.
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        // Wi-Fi and any other non-mobile type always count; mobile counts only when "ofjsidf" is
        // set, defaulting to prefrence_voipcall_default.
        return info.getType() != ConnectivityManager.TYPE_MOBILE
                || config.getBoolean(context, "ofjsidf", context.getResources().getBoolean(R.bool.prefrence_voipcall_default));
    }
}
