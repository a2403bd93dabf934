/*
 * Handles a tap on the start screen's activate control. It marks the start activity's result as
 * RESULT_OK, then opens ActivateActivity for a result with an activate flag and the fromScreen
 * source, and logs an InitScreen analytics event.
 */
package com.elberix.elberix;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

final class ActivateClickListener implements View.OnClickListener {
	final StartActivity activity;

	ActivateClickListener(final StartActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void onClick(final View v) {	
    	final Intent intent = new Intent(this.activity, ActivateActivity.class);
    	this.activity.setResult(Activity.RESULT_OK);
    	intent.putExtra("activate", true);
    	intent.putExtra("fromScreen", "startActivity");
    	activity.startActivityForResult(intent, 0);
    	com.google.analytics.tracking.android.EasyTracker.getInstance(this.activity)
    	        .send(com.google.analytics.tracking.android.MapBuilder.createEvent("InitScreen", "tapActivate", "", 0L).build());
	}

}
