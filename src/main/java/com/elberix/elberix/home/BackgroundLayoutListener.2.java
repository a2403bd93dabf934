package com.elberix.elberix.home;

import android.view.ViewTreeObserver;

import com.elberix.elberix.BackgroundCache;

final class BackgroundLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
	final ServerListFragment fragment;

	BackgroundLayoutListener(ServerListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final void onGlobalLayout() {
		// The cache key includes the orientation, so "MainActivity1" (portrait) and
		// "MainActivity2" (landscape) each keep their own background.
		fragment.background.setImageDrawable(
			BackgroundCache.getBackground(fragment.getResources(), fragment.background,
					"MainActivity" + String.valueOf(fragment.getResources().getConfiguration().orientation))
		);
	}
}
