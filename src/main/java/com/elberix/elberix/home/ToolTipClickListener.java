package com.elberix.elberix.home;

import android.view.View;

import com.google.analytics.tracking.android.au;
import com.google.analytics.tracking.android.p;

/**
 * Tapping the tooltip outside its button leaves it shown. Only the "How to use"/"tapElse" labels
 * are passed on.
 */
final class ToolTipClickListener implements View.OnClickListener {
	final HomeFragment home;

	ToolTipClickListener(HomeFragment homeFragment) {
		super();
		home = homeFragment;
	}

	@Override
	public final void onClick(@SuppressWarnings("unused") View view) {
		p.a(home.getActivity()).a(au.a("How to use", "tapElse", "", 0L).a());
	}
}
