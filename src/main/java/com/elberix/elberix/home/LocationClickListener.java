/*
 * Reports a tap on the current-location bar as an analytics event in category "Servers", action
 * "tapCurrentLocation", with an empty label and value 0; nothing else happens.
 */
package com.elberix.elberix.home;

import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

final class LocationClickListener implements View.OnClickListener {
	final ServerListFragment fragment;

	LocationClickListener(ServerListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onClick(View v) {
		EasyTracker.getInstance(fragment.getActivity()).send(MapBuilder.createEvent("Servers", "tapCurrentLocation", "", 0L).build());
	}
}
