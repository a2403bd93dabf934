package com.elberix.elberix;

import com.elberix.elberix.billing.IabResult;
import com.elberix.elberix.billing.Inventory;
import com.elberix.elberix.billing.QueryInventoryFinishedListener;
import com.elberix.elberix.billing.SkuDetails;
import com.google.analytics.tracking.android.au;
import com.google.analytics.tracking.android.p;

final class BuyInventoryListener implements
QueryInventoryFinishedListener {
private final BuyBartActivity activity;

BuyInventoryListener(BuyBartActivity activity) {
	this.activity = activity;
}

@Override
public final void onQueryInventoryFinished(IabResult result, Inventory inv) {
    if (result.isFailure()) {
        p.a(activity).a(au.a("IAB query inv: " + result.message, false).a());
    } else {
        activity.inventory = inv;
        
        activity.productItems.clear();
        activity.subscriptionSkus.clear();
        
        for (String productId : activity.productSkus) {
        	if (activity.inventory.hasDetails(productId)) {
        		SkuDetails skuDetails = activity.inventory.getSkuDetails(productId);
        		
        		if (skuDetails.itemType.equals("subs")) {
        			activity.subscriptionSkus.add(productId);
        		} else if (activity.inventory.purchaseMap.containsKey(productId)) {
            		activity.billingHelper.consume(activity.inventory.purchaseMap.get(productId));
            	}
        		
        		activity.productItems.add(skuDetails.title + " " + skuDetails.price);
        	} else {
        		activity.productItems.add(productId);
        	}
        }
        
        activity.productAdapter.notifyDataSetChanged();
        activity.productListView.setItemChecked(0, true);
        activity.orderButton.setEnabled(true);
    }
}
}
