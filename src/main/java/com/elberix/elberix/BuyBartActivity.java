/*
 * Ties the API's product list to the store's billing helper. onCreate asks BartApi for products,
 * and the googleproducts reply fills productSkus and starts billing setup. The Buy* listener
 * objects get this activity and call back into refreshInventory, buyProduct, manageBuying and
 * reportPurchase. After a googlepurchase reply the activity requests the status, and it closes
 * once that status shows activation.
 */
package com.elberix.elberix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.elberix.elberix.billing.IabHelper;
import com.elberix.elberix.billing.Inventory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Purchase screen: the API's products with the store's titles and prices; Order buys the checked
 * one. A reported purchase is followed by a status request; an activated status closes the screen.
 */
public class BuyBartActivity extends Activity implements ApiListener {

	/**
	 * Request code handed to the billing helper; onActivityResult forwards every result, and the
	 * helper ignores any other code.
	 */
	static final int PURCHASE_REQUEST_CODE = 10001;
	/**
	 * Passed unchanged as the payload of every purchase request.
	 */
	static String developerPayload = "elberix";

	String callActivity;
	/**
	 * SKUs in the order the API sent them. buyProduct reads this list by list position, so it has
	 * to line up with productItems, which the adapter shows.
	 */
	final List<String> productSkus = new ArrayList<String>();
	final List<String> productItems = new ArrayList<String>();
	/**
	 * An SKU found here is bought with item type "subs"; any other SKU is bought as "inapp".
	 */
	final List<String> subscriptionSkus = new ArrayList<String>();
	ArrayAdapter<String> productAdapter;
	ListView productListView;
	Button orderButton;
	Inventory inventory;
	IabHelper billingHelper;
	/**
	 * refreshInventory only queries after this is true; nothing in this class sets it.
	 */
	boolean setupComplete = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy);
		setTitle(R.string.buy_title);

		callActivity = getIntent().getStringExtra("fromScreen");
		if (callActivity == null) {
			callActivity = "";
		}

		productAdapter = new ArrayAdapter<String>(this, R.layout.buy_product_item, productItems);
		productListView = (ListView) findViewById(R.id.buy_product_list);
		productListView.setAdapter(productAdapter);
		productListView.setOnItemClickListener(new BuyItemClickListener(this));

		orderButton = (Button) findViewById(R.id.buy_order_button);
		orderButton.setOnClickListener(new BuyOrderClickListener(this));

		billingHelper = new IabHelper(this);
		BartApi.getInstance().addListener(this);
		BartApi.getInstance().getGoogleProducts();
	}

	@Override
	protected void onDestroy() {
		BartApi.getInstance().removeListener(this);
		// Unbinds the billing service along with the listener, so neither outlives the screen.
		billingHelper.dispose();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		billingHelper.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResponse(JSONObject json, String requestUrl, String appVersion) {
		BartApi api = BartApi.getInstance();
		if (requestUrl.equals("https://api.service.example/api/googleproducts")) {
			// Cleared first, so a repeated reply replaces the list instead of appending to it.
			productSkus.clear();
			productSkus.addAll(api.productIds);
			// Setup starts only after the ids are known, so any later inventory query asks about
			// these SKUs.
			billingHelper.startSetup(new BuySetupListener(this));
		} else if (requestUrl.equals("https://api.service.example/api/googlepurchase")) {
			api.getStatus();
		} else if (requestUrl.equals("https://api.service.example/api/status") && api.activated) {
			setResult(RESULT_OK, new Intent().putExtra("activated", true));
			finish();
		}
	}

	void refreshInventory() {
		if (setupComplete) {
			billingHelper.queryInventory(productSkus, new BuyInventoryListener(this));
		}
	}

	void buyProduct(int index) {
		// index is a list position; a position beyond productSkus throws
		// IndexOutOfBoundsException.
		String sku = productSkus.get(index);
		billingHelper.launchPurchaseFlow(this, sku, subscriptionSkus.contains(sku) ? "subs" : "inapp",
				PURCHASE_REQUEST_CODE, new BuyPurchaseListener(this), developerPayload);
	}

	// A purchase that came back without a paid state: the inventory is read again so the order
	// can be retried.
	void manageBuying() {
		refreshInventory();
	}

	/**
	 * Static, so a listener can report a purchase without holding the activity.
	 */
	static void reportPurchase(String packageName, String sku, String token, String orderId, String purchaseTime) {
		BartApi.getInstance().reportGooglePurchase(packageName, sku, token, orderId, purchaseTime);
	}
}
