/*
 * Reports a tap on the tutorial tooltip overlay as a tracking event; the overlay stays until its
 * button is pressed.
 */
package com.elberix.elberix.home;

import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

final class ToolTipClickListener implements View.OnClickListener {
	final HomeFragment home;

	ToolTipClickListener(HomeFragment homeFragment) {
		super();
		home = homeFragment;
	}

	@Override
	public final void onClick(@SuppressWarnings("unused") View view) {
		EasyTracker.getInstance(home.getActivity()).send(MapBuilder.createEvent("How to use", "tapElse", "", 0L).build());
	}
}
