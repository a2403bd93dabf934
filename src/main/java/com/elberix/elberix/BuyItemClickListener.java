package com.elberix.elberix;

import android.view.View;
import android.widget.AdapterView;

import com.google.analytics.tracking.android.au;
import com.google.analytics.tracking.android.p;

final class BuyItemClickListener implements
	AdapterView.OnItemClickListener {
private final BuyBartActivity activity;

BuyItemClickListener(BuyBartActivity activity) {
	this.activity = activity;
}

@Override
public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	if (activity.callActivity.equals("startActivity")) {
        p.a(activity).a(au.a("InitScreen", "tapBuyBart", ((TextViewCustomFont) view).getText().toString(), 0l).a());
    } else if (activity.callActivity.equals("settingsFragment")) {
        p.a(activity).a(au.a("Settings", "tapBuyBart", ((TextViewCustomFont) view).getText().toString(), 0l).a());
    } else if (activity.callActivity.equals("winPopup")) {
        p.a(activity).a(au.a("WinPopup", "tapBuyBart", ((TextViewCustomFont) view).getText().toString(), 0l).a());
    }
}
}
