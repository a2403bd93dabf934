/*
 * Tracks connectivity for a SettingsFragment. On each connectivity broadcast it asks
 * ConnectivityManager for the active network, sets the fragment's shared offline flag, and enables
 * or disables the three network-dependent preferences. It then refreshes the fragment's activation
 * banner, which reads that same flag.
 */
package com.elberix.elberix.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elberix.elberix.BartApi;

final class NetworkChangeReceiver extends BroadcastReceiver {

    final SettingsFragment fragment;

    NetworkChangeReceiver(SettingsFragment settingsFragment) {
        fragment = settingsFragment;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) fragment.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        // A missing active network, or one that is not available or not connected, counts as
        // offline.
        if (activeNetInfo == null || !activeNetInfo.isAvailable() || !activeNetInfo.isConnected()) {
            fragment.offline = true;
            fragment.findPreference("buybart").setEnabled(false);
            fragment.findPreference("serialkey").setEnabled(false);
            fragment.findPreference("sendlogs").setEnabled(false);
        } else {
            // Coming back online: register the device again
            if (fragment.offline == true) {
                // Only the change from offline to online calls registerHardware; a broadcast that
                // arrives while already online does not.
                BartApi.getInstance().registerHardware();
            }
            fragment.offline = false;
            fragment.findPreference("buybart").setEnabled(true);
            fragment.findPreference("serialkey").setEnabled(true);
            fragment.findPreference("sendlogs").setEnabled(true);
        }
        // Runs after offline has been set, so the banner shows the new state.
        fragment.updateActivationView();
    }
}
