/*
 * Receives the billing setup result. It records success in activity.setupComplete, and queries the
 * inventory only when setup succeeded; a failure is logged and reported to analytics.
 */
package com.elberix.elberix;

import android.util.Log;

import com.elberix.elberix.billing.IabResult;
import com.elberix.elberix.billing.OnIabSetupFinishedListener;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

final class BuySetupListener implements
	OnIabSetupFinishedListener {
private final BuyBartActivity activity;

BuySetupListener(BuyBartActivity activity) {
	this.activity = activity;
}

@Override
public final void onIabSetupFinished(IabResult result) {
	if (!result.isSuccess()) {
        EasyTracker.getInstance(activity).send(MapBuilder.createException("IAB setup: " + result.message, false).build());
        
		activity.setupComplete = false;
        Log.d("IAB", "Problem setting up In-app Billing: " + result);
    } else {
    	activity.setupComplete = true;
        // The inventory is queried only after setup has succeeded.
        activity.refreshInventory();
    }
}
}
