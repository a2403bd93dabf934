/*
 * Forwards each broadcast it receives to the home fragment's network check; the intent is ignored,
 * so any broadcast it is registered for triggers a full recheck.
 */
package com.elberix.elberix.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ConnectivityReceiver extends BroadcastReceiver {
	final HomeFragment home;

	ConnectivityReceiver(HomeFragment homeFragment) {
		super();
		home = homeFragment;
	}

	@Override
	public final void onReceive(Context ctx, @SuppressWarnings("unused") Intent intent) {
		home.updateConnectionStatus();
	}
}
