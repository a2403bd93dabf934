package com.elberix.elberix;

import android.app.Activity;
import android.content.Context;
import android.view.View;

final class TrialClickListener implements View.OnClickListener {
	final StartActivity activity;

	TrialClickListener(final StartActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onClick(final View v) {
        com.google.analytics.tracking.android.p.a((Context) this.activity)
                .a(com.google.analytics.tracking.android.au.a("InitScreen", "tapTrial", "", 0l).a());
        // RESULT_OK is the same result ActivateClickListener sets, so the caller cannot tell these
        // apart by result code.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();	
	}
}
