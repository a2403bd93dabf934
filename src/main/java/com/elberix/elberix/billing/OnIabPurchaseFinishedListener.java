/*
 * Callback that receives a purchase flow's outcome together with the resulting purchase.
 */
package com.elberix.elberix.billing;

public interface OnIabPurchaseFinishedListener {

	void onIabPurchaseFinished(IabResult result, Purchase purchase);

}
