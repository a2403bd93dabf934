package com.elberix.elberix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Any broadcast it receives refreshes the buttons' network state; the intent is not read.
 */
final class StartReceiver extends BroadcastReceiver {
	final StartActivity activity;
	
	StartReceiver(final StartActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void onReceive(final Context context, final Intent intent) {
		StartActivity.updateConnectionState(this.activity);
	}
}
