/*
 * Popup confirm action that opens BuyBartActivity from the main activity, building the intent from
 * the application context.
 */
package com.elberix.elberix;

import android.content.Intent;

final class BuyBartAction implements PopupAction {
	final MainActivity activity;

	BuyBartAction(final MainActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onConfirm() {
		final Intent intent = new Intent(this.activity.getApplicationContext(), BuyBartActivity.class);
		this.activity.startActivity(intent);
	}
}
