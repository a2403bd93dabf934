/*
 * Passes every broadcast it receives to the fragment's refreshNetworkState; the fragment registers
 * it for connectivity changes.
 */
package com.elberix.elberix.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class NetworkReceiver extends BroadcastReceiver {
	final ServerListFragment fragment;

	NetworkReceiver(ServerListFragment fragment) {
		super();
		this.fragment = fragment;
	}

	@Override
	public final void onReceive(Context context, Intent intent) {
		fragment.refreshNetworkState();
	}
}
