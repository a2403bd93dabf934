/*
 * Dismisses the first-run tutorial tooltip when its OK button is pressed, and records that choice
 * in the default shared preferences.
 */
package com.elberix.elberix.home;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

final class TutorialOkListener implements View.OnClickListener {
	final HomeFragment home;

	TutorialOkListener(HomeFragment homeFragment) {
		super();
		home = homeFragment;
	}

	@Override
	public final void onClick(@SuppressWarnings("unused") View view) {
		// Removes the overlay and nulls the fragment's field, then stores tutorial_accepted so
		// later onCreateView calls drop the tooltip at once. The synchronous commit writes the
		// flag before the click returns.
		EasyTracker.getInstance(home.getActivity()).send(MapBuilder.createEvent("How to use", "tapOK", "", 0L).build());
		home.toolTipLayout.removeAllViews();
		home.rootLayout.removeView(home.toolTipLayout);
		home.toolTipLayout = null;
		final SharedPreferences.Editor edit = (PreferenceManager.getDefaultSharedPreferences(home.getActivity())).edit();
		edit.putBoolean("tutorial_accepted", true).commit();
	}
}
