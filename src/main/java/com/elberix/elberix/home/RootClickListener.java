package com.elberix.elberix.home;

import android.view.View;

import com.google.analytics.tracking.android.au;
import com.google.analytics.tracking.android.p;

/**
 * Clicks on the root layout only pass on the "Home"/"MainButton"/"tapElse" labels. The switch is
 * not touched.
 */
final class RootClickListener implements View.OnClickListener {
	final HomeFragment home;

	RootClickListener(HomeFragment homeFragment) {
		super();
		home = homeFragment;
	}

	@Override
	public final void onClick(@SuppressWarnings("unused") View view) {
		p.a(home.getActivity()).a(au.a("Home", "MainButton", "tapElse", 0L).a());
	}
}
