/*
 * Handles the popup's OK button: it hides the fragment's tooltip layout, logs a WinPopup tapOK
 * event and opens BuyBartActivity through the fragment. The intent's fromScreen extra is set to
 * winPopup, unlike the settingsFragment value the fragment's own buy paths use.
 */
package com.elberix.elberix.home;

import android.content.Intent;
import android.view.View;

import com.elberix.elberix.BuyBartActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

final class WinPopupOkListener implements View.OnClickListener {

    final SettingsFragment fragment;

    WinPopupOkListener(SettingsFragment settingsFragment) {
        fragment = settingsFragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.toolTipLayout.setVisibility(View.GONE);
        Intent intent = new Intent(fragment.getActivity(), BuyBartActivity.class);
        intent.putExtra("fromScreen", "winPopup");
        EasyTracker.getInstance(fragment.getActivity()).send(MapBuilder.createEvent("WinPopup", "tapOK", "", 0L).build());
        fragment.startActivity(intent);
    }
}
