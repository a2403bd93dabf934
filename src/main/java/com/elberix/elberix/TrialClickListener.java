/*
 * Handles a tap on the start screen's trial control. It logs an InitScreen analytics event, then
 * finishes the start activity with RESULT_OK instead of opening another screen.
 */
package com.elberix.elberix;

import android.app.Activity;
import android.view.View;

final class TrialClickListener implements View.OnClickListener {
	final StartActivity activity;

	TrialClickListener(final StartActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {
        com.google.analytics.tracking.android.EasyTracker.getInstance(this.activity)
                .send(com.google.analytics.tracking.android.MapBuilder.createEvent("InitScreen", "tapTrial", "", 0L).build());
        activity.setResult(Activity.RESULT_OK);
        activity.finish();	
	}
}
