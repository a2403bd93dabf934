/*
 * Wraps the billing service behind listener callbacks that all run synchronously on the calling
 * thread. startSetup binds and reports through the setup listener. queryInventory,
 * launchPurchaseFlow and consume then use the connected store, and dispose unbinds.
 * launchPurchaseFlow records the request code, item type and listener, then feeds the store's
 * reply into handleActivityResult. The host also forwards its activity results there.
 */
package com.elberix.elberix.billing;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.android.vending.billing.InAppBillingService;

import java.util.List;

/**
 * Talks to the store's billing service: setup (bind), inventory, purchase flow and its result,
 * consume. The store is local, so its calls are made directly on the main thread.
 */
public final class IabHelper implements ServiceConnection {
	private final Context context;
	private InAppBillingService.Store store;
	/**
	 * True only while a bind succeeded; dispose unbinds only then.
	 */
	private boolean bound;
	private OnIabSetupFinishedListener setupListener;
	private OnIabPurchaseFinishedListener purchaseListener;
	/**
	 * Saved by launchPurchaseFlow: handleActivityResult matches this code and builds the Purchase
	 * with itemType.
	 */
	private int requestCode;
	private String itemType;

	public IabHelper(Context context) {
		this.context = context;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		setupListener = listener;
		bound = context.bindService(new Intent("com.android.vending.billing.InAppBillingService.BIND")
				.setPackage("com.android.vending"), this, Context.BIND_AUTO_CREATE);
		// A failed bind reports code 3 right away, and no onServiceConnected follows.
		if (!bound) {
			listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable"));
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		store = (InAppBillingService.Store) service;
		// A null binder is reported as unavailable; otherwise setup succeeds with code 0.
		setupListener.onIabSetupFinished(store == null ? new IabResult(3, "Billing service unavailable")
				: new IabResult(0, "Setup successful"));
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// Afterwards consume is skipped, and purchase requests pass null data, which is reported
		// as response 6.
		store = null;
	}

	public void queryInventory(List<String> skus, QueryInventoryFinishedListener listener) {
		Inventory inv = new Inventory();
		try {
			for (String json : store.purchases()) {
				// Owned purchases are built with item type "inapp"; when an SKU repeats, the later
				// one replaces the earlier in the map.
				Purchase purchase = new Purchase("inapp", json);
				inv.purchaseMap.put(purchase.sku, purchase);
			}
			for (String json : store.details(skus)) {
				SkuDetails details = new SkuDetails(json);
				inv.skuMap.put(details.sku, details);
			}
		} catch (Exception e) {
			// Any exception gives code 6 and a null inventory, and partial results are dropped.
			// Setup must have connected first, or the null store throws here.
			listener.onQueryInventoryFinished(new IabResult(6, "Inventory refresh failed: " + e), null);
			return;
		}
		listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful"), inv);
	}

	/**
	 * The store's answer to the purchase request stands for its purchase screen's result.
	 */
	public void launchPurchaseFlow(Activity activity, String sku, String itemType, int requestCode,
			OnIabPurchaseFinishedListener listener, String payload) {
		this.requestCode = requestCode;
		this.itemType = itemType;
		purchaseListener = listener;
		handleActivityResult(requestCode, Activity.RESULT_CANCELED, store == null ? null : store.buy(sku, payload));
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false for results this helper did not start, so the caller can tell them apart.
		if (requestCode != this.requestCode || purchaseListener == null) {
			return false;
		}
		Purchase purchase = null;
		// Missing data counts as response 6, and data without RESPONSE_CODE counts as 0.
		int response = data == null ? 6 : data.getIntExtra("RESPONSE_CODE", 0);
		// RESPONSE_CODE 0 with RESULT_CANCELED becomes 1 with no purchase. With RESULT_OK the
		// purchase data is parsed, and a parse failure becomes 6.
		if (response == 0 && resultCode != Activity.RESULT_OK) {
			response = 1;
		} else if (response == 0) {
			try {
				purchase = new Purchase(itemType, data.getStringExtra("INAPP_PURCHASE_DATA"));
			} catch (Exception e) {
				response = 6;
			}
		}
		// The message carries the final code, for example "Purchase not completed (response 1)".
		purchaseListener.onIabPurchaseFinished(new IabResult(response, response == 0 ? "Purchase successful"
				: "Purchase not completed (response " + response + ")"), purchase);
		return true;
	}

	public void consume(Purchase purchase) {
		if (store != null) {
			store.consume(purchase.token);
		}
	}

	public void dispose() {
		// unbindService is only called after a successful bind; a second dispose does nothing.
		if (bound) {
			context.unbindService(this);
		}
		bound = false;
		store = null;
	}
}
