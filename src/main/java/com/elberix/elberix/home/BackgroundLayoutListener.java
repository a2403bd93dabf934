package com.elberix.elberix.home;

import android.view.ViewTreeObserver;

import com.elberix.elberix.BitmapLoader;

/**
 * Reloads the Settings or the Servers background on every global layout pass. The key is the one
 * HomeFragment stores it under, the activity's class name plus the orientation, so portrait (1)
 * and landscape (2) each keep their own background.
 */
final class BackgroundLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

    final SettingsFragment fragment;
    final ServerListFragment serverList;

    BackgroundLayoutListener(SettingsFragment settingsFragment) {
        fragment = settingsFragment;
        serverList = null;
    }

    BackgroundLayoutListener(ServerListFragment fragment) {
        this.fragment = null;
        this.serverList = fragment;
    }

    @Override
    public final void onGlobalLayout() {
        if (fragment != null) {
            fragment.background.setImageDrawable(BitmapLoader.loadDrawable(fragment.getResources(), fragment.background, fragment.getActivity().getClass().getName() + fragment.getResources().getConfiguration().orientation ));
            return;
        }
        serverList.background.setImageDrawable(
            BitmapLoader.loadDrawable(serverList.getResources(), serverList.background,
                    serverList.getActivity().getClass().getName() + String.valueOf(serverList.getResources().getConfiguration().orientation))
        );
    }
}
