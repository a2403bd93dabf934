package com.elberix.elberix;

import com.elberix.elberix.billing.IabResult;
import com.elberix.elberix.billing.OnIabPurchaseFinishedListener;
import com.elberix.elberix.billing.Purchase;
import com.elberix.elberix.billing.SkuDetails;
import com.google.analytics.tracking.android.am;
import com.google.analytics.tracking.android.an;
import com.google.analytics.tracking.android.au;
import com.google.analytics.tracking.android.p;

final class BuyPurchaseListener implements
	OnIabPurchaseFinishedListener {
private final BuyBartActivity activity;

BuyPurchaseListener(BuyBartActivity activity) {
	this.activity = activity;
}

@Override
public final void onIabPurchaseFinished(IabResult result, Purchase purchase) {
	if (result.isFailure()) {
		if (activity.callActivity.equals("startActivity")) {
	        p.a(activity).a(au.a("InitScreen", "tapBuyBart", result.message, 0l).a());
	    } else if (activity.callActivity.equals("settingsFragment")) {
	        p.a(activity).a(au.a("Settings", "tapBuyBart", result.message, 0l).a());
	    } else if (activity.callActivity.equals("winPopup")) {
	        p.a(activity).a(au.a("WinPopup", "tapBuyBart", result.message, 0l).a());
	    }
    } else if (purchase != null && purchase.purchaseState == 0) {
    	if (!purchase.developerPayload.equals(BuyBartActivity.developerPayload)) {
    		com.google.analytics.tracking.android.p.a(activity).a(
	                com.google.analytics.tracking.android.au.a("IAB payload: " + purchase.developerPayload + " != " + BuyBartActivity.developerPayload, false).a());
		}
    	
    	BuyBartActivity.reportPurchase(purchase.packageName, purchase.sku, purchase.token, purchase.orderId, String.valueOf(purchase.purchaseTime));
    	
    	p.a(activity).a(au.a("GlobalBuy", "OK", "", 0l).a());
    	
    	if (activity.callActivity.equals("startActivity")) {
            p.a(activity).a(au.a("InitScreen", "tapBuyBart", "OK", 0l).a());
        } else if (activity.callActivity.equals("settingsFragment")) {
            p.a(activity).a(au.a("Settings", "tapBuyBart", "OK", 0l).a());
        } else if (activity.callActivity.equals("winPopup")) {
            p.a(activity).a(au.a("WinPopup", "tapBuyBart", "OK", 0l).a());
        }
    	
    	if (activity.inventory != null && activity.inventory.hasDetails(purchase.sku)) {
    		SkuDetails skuDetails = activity.inventory.getSkuDetails(purchase.sku);
    		
    		BartApi api = BartApi.getInstance();
	        Double pricesData = api.prices.get(purchase.sku);
	        
	        Double itemPrice;
	        if (pricesData == null) {
	        	itemPrice = null;
	        } else {
	        	itemPrice = pricesData;
	        }
    		
    		if (itemPrice != null) {
    			// Transaction hit
    			p transactionTracker = p.a(activity);
    			am.a().a(an.CONSTRUCT_TRANSACTION);
    			au transaction = new au();
    			transaction.a("&t", "transaction");
    			transaction.a("&ti", purchase.orderId /* Transaction ID */);
    			transaction.a("&ta", "In-app Store" /* Affiliation */);
    			transaction.a("&tr", Double.toString(itemPrice) /* Total revenue */);
    			transaction.a("&tt", Double.toString(0.0) /* Tax */);
    			transaction.a("&ts", Double.toString(0.0) /* Shipping */);
    			transaction.a("&cu", "USD" /* Currency code */);
	            transactionTracker.a(transaction.a());

	            // Item hit
	            p itemTracker = p.a(activity);
	            am.a().a(an.CONSTRUCT_ITEM);
	            au item = new au();
	            item.a("&t", "item");
	            item.a("&ti", purchase.orderId /* Transaction ID */);
	            item.a("&ic", purchase.sku /* Product SKU */);
	            item.a("&in", skuDetails.title /* Product name */);
	            item.a("&iv", "" /* Product category */);
	            item.a("&ip", Double.toString(itemPrice) /* Product price */);
	            item.a("&iq", Long.toString(1l) /* Product quantity */);
	            item.a("&cu", "USD" /* Currency code */);
	            itemTracker.a(item.a());
    		} 
    	}
    	
    	if (purchase.itemType != "subs") {
    		activity.billingHelper.consume(purchase);
    	}
    } else {
    	p.a(activity).a(au.a("GlobalBuy", "Failed", "", 0l).a());
    	
    	if (activity.callActivity.equals("startActivity")) {
            p.a(activity).a(au.a("InitScreen", "tapBuyBart", "Failed", 0l).a());
        } else if (activity.callActivity.equals("settingsFragment")) {
            p.a(activity).a(au.a("Settings", "tapBuyBart", "Failed", 0l).a());
        } else if (activity.callActivity.equals("winPopup")) {
            p.a(activity).a(au.a("WinPopup", "tapBuyBart", "Failed", 0l).a());
        }
    	
    	activity.manageBuying();
    }
}
}
