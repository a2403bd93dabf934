/*
 * Parses a product's details JSON: a missing productId throws JSONException, type defaults to
 * inapp, and title and price default to empty.
 */
package com.elberix.elberix.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details, read from the store's details JSON.
 */
public final class SkuDetails {
	final String sku;
	public String itemType;
	public String title;
	public String price;

	SkuDetails(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		sku = o.getString("productId");
		itemType = o.optString("type", "inapp");
		title = o.optString("title");
		price = o.optString("price");
	}
}
