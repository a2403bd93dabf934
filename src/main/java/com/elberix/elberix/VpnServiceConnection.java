/*
 * Gives the activity access to the bound OpenVPN service. On connection the binder is cast to the
 * library's LocalBinder and its service is stored in the activity's vpnService; on disconnection
 * that field is set to null.
 */
package com.elberix.elberix;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class VpnServiceConnection implements ServiceConnection {


    final MainActivity activity;

    VpnServiceConnection(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        de.blinkt.openvpn.core.LocalBinder boundService = ((de.blinkt.openvpn.core.LocalBinder) service);
        activity.vpnService = boundService.service;
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        activity.vpnService = null;
    }
    

}
