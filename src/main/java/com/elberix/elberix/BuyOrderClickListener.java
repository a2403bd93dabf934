package com.elberix.elberix;

import android.view.View;

import com.google.analytics.tracking.android.au;
import com.google.analytics.tracking.android.p;

final class BuyOrderClickListener implements
	View.OnClickListener {
private final BuyBartActivity activity;

BuyOrderClickListener(BuyBartActivity activity) {
	this.activity = activity;
}

@Override
public final void onClick(View arg0) {
	if (activity.productListView.getChildCount() > 0) {
        int selectedItemId = activity.productListView.getCheckedItemPosition();
        
        p.a(activity).a(au.a("GlobalTapOrder", "", "", 0l).a());
        
        if (activity.callActivity.equals("startActivity")) {
            p.a(activity).a(au.a("InitScreen", "tapBuyBart", "tapOrder", 0l).a());
        } else if (activity.callActivity.equals("settingsFragment")) {
            p.a(activity).a(au.a("Settings", "tapBuyBart", "tapOrder", 0l).a());
        } else if (activity.callActivity.equals("winPopup")) {
            p.a(activity).a(au.a("WinPopup", "tapBuyBart", "tapOrder", 0l).a());
        }
        
        activity.buyProduct(selectedItemId);
    }
}
}
