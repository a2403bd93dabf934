/*
 * Handles the outcome of a billing purchase flow. A failed result only sends an analytics event
 * for the calling screen. A completed purchase is reported to the server, logged to analytics, and
 * recorded as transaction and item revenue hits when its price is known. Any other outcome logs a
 * failed event and returns control to the activity through manageBuying.
 */
package com.elberix.elberix;

import com.elberix.elberix.billing.IabResult;
import com.elberix.elberix.billing.OnIabPurchaseFinishedListener;
import com.elberix.elberix.billing.Purchase;
import com.elberix.elberix.billing.SkuDetails;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.GAUsage;
import com.google.analytics.tracking.android.MapBuilder;

final class BuyPurchaseListener implements
	OnIabPurchaseFinishedListener {
private final BuyBartActivity activity;

BuyPurchaseListener(BuyBartActivity activity) {
	this.activity = activity;
}

@Override
public final void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	// The failure message is the event label, so store error texts appear in analytics.
	if (result.isFailure()) {
		if (activity.callActivity.equals("startActivity")) {
	        EasyTracker.getInstance(activity).send(MapBuilder.createEvent("InitScreen", "tapBuyBart", result.message, 0L).build());
	    } else if (activity.callActivity.equals("settingsFragment")) {
	        EasyTracker.getInstance(activity).send(MapBuilder.createEvent("Settings", "tapBuyBart", result.message, 0L).build());
	    } else if (activity.callActivity.equals("winPopup")) {
	        EasyTracker.getInstance(activity).send(MapBuilder.createEvent("WinPopup", "tapBuyBart", result.message, 0L).build());
	    }
    } else if (purchase != null && purchase.purchaseState == 0) {
    	// A payload mismatch is only logged as an exception; the purchase is still reported and
    	// handled as successful.
    	if (!purchase.developerPayload.equals(BuyBartActivity.developerPayload)) {
    		com.google.analytics.tracking.android.EasyTracker.getInstance(activity).send(
	                com.google.analytics.tracking.android.MapBuilder.createException("IAB payload: " + purchase.developerPayload + " != " + BuyBartActivity.developerPayload, false).build());
		}
    	
    	BuyBartActivity.reportPurchase(purchase.packageName, purchase.sku, purchase.token, purchase.orderId, String.valueOf(purchase.purchaseTime));
    	
    	EasyTracker.getInstance(activity).send(MapBuilder.createEvent("GlobalBuy", "OK", "", 0L).build());
    	
    	if (activity.callActivity.equals("startActivity")) {
            EasyTracker.getInstance(activity).send(MapBuilder.createEvent("InitScreen", "tapBuyBart", "OK", 0L).build());
        } else if (activity.callActivity.equals("settingsFragment")) {
            EasyTracker.getInstance(activity).send(MapBuilder.createEvent("Settings", "tapBuyBart", "OK", 0L).build());
        } else if (activity.callActivity.equals("winPopup")) {
            EasyTracker.getInstance(activity).send(MapBuilder.createEvent("WinPopup", "tapBuyBart", "OK", 0L).build());
        }
    	
    	// Revenue hits need both store details and a price in BartApi.prices. If the product reply
    	// has not arrived yet, no transaction or item is sent.
    	if (activity.inventory != null && activity.inventory.hasDetails(purchase.sku)) {
    		SkuDetails skuDetails = activity.inventory.getSkuDetails(purchase.sku);
    		
    		BartApi api = BartApi.getInstance();
	        Double itemPrice = api.prices.get(purchase.sku);
    		
    		if (itemPrice != null) {
    			// Transaction hit
    			EasyTracker transactionTracker = EasyTracker.getInstance(activity);
    			GAUsage.getInstance().setUsage(GAUsage.Field.CONSTRUCT_TRANSACTION);
    			MapBuilder transaction = new MapBuilder();
    			// The transaction hit records the order id and the product price as total revenue,
    			// with zero tax and shipping, in a fixed USD currency code.
    			transaction.set("&t", "transaction");
    			transaction.set("&ti", purchase.orderId /* Transaction ID */);
    			transaction.set("&ta", "In-app Store" /* Affiliation */);
    			transaction.set("&tr", Double.toString(itemPrice) /* Total revenue */);
    			transaction.set("&tt", Double.toString(0.0) /* Tax */);
    			transaction.set("&ts", Double.toString(0.0) /* Shipping */);
    			transaction.set("&cu", "USD" /* Currency code */);
	            transactionTracker.send(transaction.build());

	            // Item hit
	            EasyTracker itemTracker = EasyTracker.getInstance(activity);
	            GAUsage.getInstance().setUsage(GAUsage.Field.CONSTRUCT_ITEM);
	            MapBuilder item = new MapBuilder();
	            // The item hit repeats the order id so it joins the transaction, with quantity 1
	            // at the same price.
	            item.set("&t", "item");
	            item.set("&ti", purchase.orderId /* Transaction ID */);
	            item.set("&ic", purchase.sku /* Product SKU */);
	            item.set("&in", skuDetails.title /* Product name */);
	            item.set("&iv", "" /* Product category */);
	            item.set("&ip", Double.toString(itemPrice) /* Product price */);
	            item.set("&iq", Long.toString(1l) /* Product quantity */);
	            item.set("&cu", "USD" /* Currency code */);
	            itemTracker.send(item.build());
    		} 
    	}
    	
    	if (purchase.itemType != "subs") {
    		activity.billingHelper.consume(purchase);
    	}
    } else {
    	EasyTracker.getInstance(activity).send(MapBuilder.createEvent("GlobalBuy", "Failed", "", 0L).build());
    	
    	if (activity.callActivity.equals("startActivity")) {
            EasyTracker.getInstance(activity).send(MapBuilder.createEvent("InitScreen", "tapBuyBart", "Failed", 0L).build());
        } else if (activity.callActivity.equals("settingsFragment")) {
            EasyTracker.getInstance(activity).send(MapBuilder.createEvent("Settings", "tapBuyBart", "Failed", 0L).build());
        } else if (activity.callActivity.equals("winPopup")) {
            EasyTracker.getInstance(activity).send(MapBuilder.createEvent("WinPopup", "tapBuyBart", "Failed", 0L).build());
        }
    	
    	// Hands control back to the activity after the failed-event logging.
    	activity.manageBuying();
    }
}
}
