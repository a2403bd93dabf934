/*
 * Handles the popup's Cancel button for a SettingsFragment: it logs a WinPopup tapCancel event,
 * then hides the tooltip layout that onResponse shows when access nears its end.
 */
package com.elberix.elberix.home;

import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

final class WinPopupCancelListener implements View.OnClickListener {

    final SettingsFragment fragment;

    WinPopupCancelListener(SettingsFragment settingsFragment) {
        fragment = settingsFragment;
    }

    @Override
    public final void onClick(View view) {
        EasyTracker.getInstance(fragment.getActivity()).send(MapBuilder.createEvent("WinPopup", "tapCancel", "", 0L).build());
        fragment.toolTipLayout.setVisibility(View.GONE);
    }
}
