/*
 * Sends a Google Analytics "FacebookShare" / "tapCancel" event whenever the dialog this listener
 * is attached to is cancelled, using the activity only to obtain the tracker.
 */
package com.elberix.elberix;

import android.content.DialogInterface;

final class FacebookCancelListener implements DialogInterface.OnCancelListener {

	final MainActivity activity;

	FacebookCancelListener(MainActivity mainActivity) {
		this.activity = mainActivity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		com.google.analytics.tracking.android.EasyTracker.getInstance(activity).send(
				com.google.analytics.tracking.android.MapBuilder.createEvent("FacebookShare",
				"tapCancel", "", 0L).build());

	}
	
}
