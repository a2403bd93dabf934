/*
 * Callback that receives the outcome of setting up the billing connection.
 */
package com.elberix.elberix.billing;

public interface OnIabSetupFinishedListener {

	void onIabSetupFinished(IabResult result);

}
