/*
 * Handles the result of the billing inventory query. A failure is only reported to analytics. On
 * success, the activity's display list is rebuilt in productSkus order, subscription SKUs are
 * collected, and owned non-subscription items are consumed. The list is then refreshed, its first
 * row checked and the order button enabled.
 */
package com.elberix.elberix;

import com.elberix.elberix.billing.IabResult;
import com.elberix.elberix.billing.Inventory;
import com.elberix.elberix.billing.QueryInventoryFinishedListener;
import com.elberix.elberix.billing.SkuDetails;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

final class BuyInventoryListener implements
QueryInventoryFinishedListener {
private final BuyBartActivity activity;

BuyInventoryListener(BuyBartActivity activity) {
	this.activity = activity;
}

@Override
public final void onQueryInventoryFinished(IabResult result, Inventory inv) {
    if (result.isFailure()) {
        EasyTracker.getInstance(activity).send(MapBuilder.createException("IAB query inv: " + result.message, false).build());
    } else {
        activity.inventory = inv;
        
        // Both lists are cleared first so that a repeated query does not duplicate rows.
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
        		// A SKU without store details still gets a row showing its raw id, which keeps row
        		// positions aligned with productSkus.
        		activity.productItems.add(productId);
        	}
        }
        
        activity.productAdapter.notifyDataSetChanged();
        // Row 0 is preselected, so the order button always has a checked position to read.
        activity.productListView.setItemChecked(0, true);
        activity.orderButton.setEnabled(true);
    }
}
}
