/*
 * Sends an analytics event when a product row is tapped. The event category is chosen by which
 * screen opened the purchase flow, and the label is the tapped row's text.
 */
package com.elberix.elberix;

import android.view.View;
import android.widget.AdapterView;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

final class BuyItemClickListener implements
	AdapterView.OnItemClickListener {
private final BuyBartActivity activity;

BuyItemClickListener(BuyBartActivity activity) {
	this.activity = activity;
}

@Override
public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	// Any other callActivity value sends nothing. The view is cast to TextViewCustomFont, so the
	// rows must use that view type.
	if (activity.callActivity.equals("startActivity")) {
        EasyTracker.getInstance(activity).send(MapBuilder.createEvent("InitScreen", "tapBuyBart", ((TextViewCustomFont) view).getText().toString(), 0L).build());
    } else if (activity.callActivity.equals("settingsFragment")) {
        EasyTracker.getInstance(activity).send(MapBuilder.createEvent("Settings", "tapBuyBart", ((TextViewCustomFont) view).getText().toString(), 0L).build());
    } else if (activity.callActivity.equals("winPopup")) {
        EasyTracker.getInstance(activity).send(MapBuilder.createEvent("WinPopup", "tapBuyBart", ((TextViewCustomFont) view).getText().toString(), 0L).build());
    }
}
}
