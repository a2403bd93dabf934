/*
 * Holds what an inventory query returned, keyed by sku: purchases in a public map, and product
 * details in a package-private map that hasDetails and getSkuDetails read.
 */
package com.elberix.elberix.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Owned purchases and product details by sku, as the store reported them.
 */
public final class Inventory {
	public Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();
	final Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();

	public boolean hasDetails(String sku) {
		return skuMap.containsKey(sku);
	}

	public SkuDetails getSkuDetails(String sku) {
		return skuMap.get(sku);
	}
}
