/*
 * Starts a purchase for the checked product row. It first sends a global order event, then a
 * screen-specific one chosen by callActivity.
 */
package com.elberix.elberix;

import android.view.View;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

final class BuyOrderClickListener implements
	View.OnClickListener {
private final BuyBartActivity activity;

BuyOrderClickListener(BuyBartActivity activity) {
	this.activity = activity;
}

@Override
public final void onClick(View v) {
	// Taps are ignored while the list has no rows, for example before the inventory query has
	// finished.
	if (activity.productListView.getChildCount() > 0) {
        // ListView returns -1 when no row is checked; the value is passed unchanged to buyProduct.
        int selectedItemId = activity.productListView.getCheckedItemPosition();
        
        EasyTracker.getInstance(activity).send(MapBuilder.createEvent("GlobalTapOrder", "", "", 0L).build());
        
        if (activity.callActivity.equals("startActivity")) {
            EasyTracker.getInstance(activity).send(MapBuilder.createEvent("InitScreen", "tapBuyBart", "tapOrder", 0L).build());
        } else if (activity.callActivity.equals("settingsFragment")) {
            EasyTracker.getInstance(activity).send(MapBuilder.createEvent("Settings", "tapBuyBart", "tapOrder", 0L).build());
        } else if (activity.callActivity.equals("winPopup")) {
            EasyTracker.getInstance(activity).send(MapBuilder.createEvent("WinPopup", "tapBuyBart", "tapOrder", 0L).build());
        }
        
        activity.buyProduct(selectedItemId);
    }
}
}
