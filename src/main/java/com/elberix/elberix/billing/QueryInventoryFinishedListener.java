/*
 * Callback that receives an inventory query's outcome and the inventory it produced.
 */
package com.elberix.elberix.billing;

public interface QueryInventoryFinishedListener {

	void onQueryInventoryFinished(IabResult result, Inventory inv);

}
