package com.elberix.elberix;

import android.util.Log;

import com.elberix.elberix.billing.IabResult;
import com.elberix.elberix.billing.OnIabSetupFinishedListener;
import com.google.analytics.tracking.android.au;
import com.google.analytics.tracking.android.p;

final class BuySetupListener implements
	OnIabSetupFinishedListener {
private final BuyBartActivity activity;

BuySetupListener(BuyBartActivity activity) {
	this.activity = activity;
}

@Override
public final void onIabSetupFinished(IabResult result) {
	if (!result.isSuccess()) {
        p.a(activity).a(au.a("IAB setup: " + result.message, false).a());
        
		activity.setupComplete = false;
        Log.d("IAB", "Problem setting up In-app Billing: " + result);
    } else {
    	activity.setupComplete = true;
        activity.refreshInventory();
    }
}
}
