// Plain stand-in for Google Play's in-app billing service (the store app's side): products from
// products.json beside it; every purchase answers unpaid; only a test's paidPurchase call pays.
package com.android.vending.billing;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends Service {
	// purchase token -> purchase JSON of the owned (not yet consumed) purchases
	final HashMap<String, String> owned = new HashMap<String, String>();

	@Override
	public IBinder onBind(Intent intent) {
		return new Store();
	}

	/** Records a paid purchase and returns the result the store's purchase screen would give. */
	public Intent paidPurchase(String packageName, String sku, String payload) throws JSONException {
		String token = UUID.randomUUID().toString();
		String json = new JSONObject().put("orderId", "GPA." + token).put("packageName", packageName)
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", payload).put("purchaseToken", token).toString();
		owned.put(token, json);
		// INAPP_DATA_SIGNATURE is the fixed text "unsigned" here, while Google Play gives a
		// signature of the purchase data made with the app's key.
		return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json)
				.putExtra("INAPP_DATA_SIGNATURE", "unsigned");
	}

	public final class Store extends Binder {
		/** Details JSON of the listed skus the store knows. */
		public ArrayList<String> details(List<String> skus) throws JSONException {
			ArrayList<String> list = new ArrayList<String>();
			JSONArray products = new JSONArray(new Scanner(InAppBillingService.class
					.getResourceAsStream("products.json"), "UTF-8").useDelimiter("\\A").next());
			for (int i = 0; i < products.length(); i++) {
				if (skus.contains(products.getJSONObject(i).getString("productId"))) {
					list.add(products.getJSONObject(i).toString());
				}
			}
			return list;
		}

		/** Purchase JSON of the owned purchases. */
		public ArrayList<String> purchases() {
			return new ArrayList<String>(owned.values());
		}

		/** The purchase screen's answer: not paid (response 1, user cancelled). */
		public Intent buy(String sku, String payload) {
			return new Intent().putExtra("RESPONSE_CODE", 1);
		}

		/** 0 when the purchase was owned and is consumed, 8 (not owned) otherwise. */
		public int consume(String token) {
			return owned.remove(token) == null ? 8 : 0;
		}
	}
}
