package com.elberix.elberix.home;

import android.view.ViewTreeObserver;

import com.elberix.elberix.BitmapLoader;

/**
 * Reloads the background on every global layout pass. The orientation is part of the key, e.g.
 * "MainActivity1" in portrait and "MainActivity2" in landscape.
 */
final class BackgroundLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final SettingsFragment fragment;

    BackgroundLayoutListener(SettingsFragment settingsFragment) {
        fragment = settingsFragment;
    }

    @Override
    public final void onGlobalLayout() {
        fragment.background.setImageDrawable(BitmapLoader.loadDrawable(fragment.getResources(), fragment.background, "MainActivity" + fragment.getResources().getConfiguration().orientation ));
    }
}
