/*
 * Listens for connectivity changes. Once a network is connected or connecting, it turns the
 * LocationChangedReceiver and PassiveLocationChangedReceiver components back on through the
 * package manager and turns itself off, so it receives no more broadcasts until something enables
 * it again.
 */
package com.dalnerel.yellowandwhitepages.location.receivers;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

/**
 * Enabled by the location update service while offline. Once a network is back, re-enables the
 * two location receivers and disables itself.
 */
public class ConnectivityChangedReceiver extends BroadcastReceiver {

    protected static String TAG = "ConnectivityChangedReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null means no active network: nothing is changed, and the receiver stays enabled for the
        // next broadcast.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null && info.isConnectedOrConnecting()) {
            Log.d(TAG, "Back online: location receivers enabled");
            PackageManager pm = context.getPackageManager();
            ComponentName connectivity = new ComponentName(context, ConnectivityChangedReceiver.class);
            ComponentName pending = new ComponentName(context, LocationChangedReceiver.class);
            ComponentName pendingPassive = new ComponentName(context, PassiveLocationChangedReceiver.class);

            // DONT_KILL_APP keeps the running process alive while the component states change. The
            // receiver disables itself last, only after the other two are on.
            pm.setComponentEnabledSetting(pending, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(pendingPassive, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            pm.setComponentEnabledSetting(connectivity, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
    }
}
