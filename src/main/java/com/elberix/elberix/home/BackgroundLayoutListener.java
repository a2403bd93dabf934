package com.elberix.elberix.home;

import android.app.Fragment;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.elberix.elberix.BitmapLoader;

/**
 * Reloads the Settings or the Servers background on every global layout pass. The key is the one
 * HomeFragment stores it under, the activity's class name plus the orientation, so portrait (1)
 * and landscape (2) each keep their own background.
 */
final class BackgroundLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final Fragment fragment;
    final ImageView background;

    BackgroundLayoutListener(SettingsFragment settingsFragment) {
        fragment = settingsFragment;
        background = settingsFragment.background;
    }

    BackgroundLayoutListener(ServerListFragment fragment) {
        this.fragment = fragment;
        background = fragment.background;
    }

    @Override
    public final void onGlobalLayout() {
        background.setImageDrawable(BitmapLoader.loadDrawable(fragment.getResources(), background, fragment.getActivity().getClass().getName() + fragment.getResources().getConfiguration().orientation ));
    }
}
