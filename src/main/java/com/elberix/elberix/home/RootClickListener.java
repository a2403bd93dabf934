/*
 * Reports a tap on the home screen's root layout as a tracking event; it changes no screen or
 * connection state.
 */
package com.elberix.elberix.home;

import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

final class RootClickListener implements View.OnClickListener {
	final HomeFragment home;

	RootClickListener(HomeFragment homeFragment) {
		super();
		home = homeFragment;
	}

	@Override
	public final void onClick(@SuppressWarnings("unused") View view) {
		EasyTracker.getInstance(home.getActivity()).send(MapBuilder.createEvent("Home", "MainButton", "tapElse", 0L).build());
	}
}
