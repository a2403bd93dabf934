/*
 * Handles a tap on the start screen's buy control. It opens BuyBartActivity for a result with a
 * buy flag and the fromScreen source, then logs an InitScreen analytics event; unlike the activate
 * listener, it sets no result first.
 */
package com.elberix.elberix;

import android.content.Intent;
import android.view.View;

final class BuyClickListener implements View.OnClickListener {
	final StartActivity activity;

	BuyClickListener(final StartActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void onClick(final View v) {	
		final Intent intent = new Intent(this.activity, BuyBartActivity.class);
		intent.putExtra("buy", true);
    	intent.putExtra("fromScreen", "startActivity");
    	activity.startActivityForResult(intent, 0);
    	com.google.analytics.tracking.android.EasyTracker.getInstance(this.activity)
    	        .send(com.google.analytics.tracking.android.MapBuilder.createEvent("InitScreen", "tapBuyBart", "", 0L).build());
	}
}
