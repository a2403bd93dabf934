/*
 * Parses one purchase's JSON into public fields; itemType comes from the caller, not from the
 * JSON.
 */
package com.elberix.elberix.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase, read from the store's purchase JSON.
 */
public final class Purchase {
	public String itemType;
	public String orderId;
	public String packageName;
	public String sku;
	public String token;
	public String developerPayload;
	public long purchaseTime;
	public int purchaseState;

	Purchase(String itemType, String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		this.itemType = itemType;
		// optString, optLong and optInt give an empty string or zero for a missing key, so only
		// malformed JSON makes the constructor throw.
		orderId = o.optString("orderId");
		packageName = o.optString("packageName");
		sku = o.optString("productId");
		token = o.optString("purchaseToken");
		developerPayload = o.optString("developerPayload");
		purchaseTime = o.optLong("purchaseTime");
		purchaseState = o.optInt("purchaseState");
	}
}
