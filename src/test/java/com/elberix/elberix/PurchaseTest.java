/*
 * Covers the start screen's Activate and Buy paths: serial entry, the product list, ordering
 * through the billing store at StartApp.store, and reporting a paid purchase. The checks rest on
 * the ordered request paths recorded at StartApp.api, compared against a count taken just before
 * each action.
 */
package com.elberix.elberix;

import static com.elberix.elberix.StartApp.api;
import static com.elberix.elberix.StartApp.settle;
import static com.elberix.elberix.StartApp.store;
import static com.elberix.elberix.StartApp.top;
import static com.elberix.elberix.StartApp.visibleText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.widget.EditText;

import com.android.vending.billing.InAppBillingService;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Activate, buy and about, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	static final String URL = "https://api.service.example/api/";

	/** Taps a start-screen button and returns the screen it opened. */
	static Activity tapOnStart(int buttonId) throws Exception {
		top().findViewById(buttonId).performClick();
		settle();
		return top();
	}

	/** Requests received after the given count, in order. */
	static List<String> since(int count) {
		// Returns a view over api.requests rather than a copy, so it is compared right away.
		return api.requests.subList(count, api.requests.size());
	}

	@Test
	public void activateSerialRefusedThenActivatedClosesStart() throws Exception {
		MainActivity main = StartApp.launch();
		Activity start = top();
		Activity activate = tapOnStart(R.id.start_activate_button);
		assertTrue(activate instanceof ActivateActivity);
		((EditText) activate.findViewById(R.id.activate_serial)).setText("ABCD-1234");
		int before = api.requests.size();
		activate.findViewById(R.id.activate_button).performClick();
		settle();
		// A refused serial still triggers a status request after enterserial.
		assertEquals(List.of("/api/enterserial", "/api/status"), since(before));
		assertEquals(activate.getString(R.string.activate_not_accepted), ShadowToast.getTextOfLatestToast());
		// After a refusal the activate screen stays on top.
		assertEquals(activate, top());

		// The test's own replies: the serial taken, then an activated status.
		BartApi.getInstance().onReportResult(new JSONObject().put("status", "OK"), URL + "enterserial", "1.0");
		// An accepted serial followed by a status that carries a licence closes the activate
		// screen with activated set to true.
		BartApi.getInstance().onReportResult(new JSONObject().put("current_license", 1).put("expire", "2099-01-01 00:00:00"),
				URL + "status", "1.0");
		assertTrue(shadowOf(activate).getResultIntent().getBooleanExtra("activated", false));
		assertEquals(Activity.RESULT_OK, shadowOf(activate).getResultCode());
		settle();
		// The start screen finishes only after settling, which leaves the main screen on top.
		assertTrue(start.isFinishing());
		assertEquals(main, top());
	}

	@Test
	public void buyListsProductsAndOrderEndsUnpaid() throws Exception {
		MainActivity main = StartApp.launch();
		BuyBartActivity buy = (BuyBartActivity) tapOnStart(R.id.start_buy_button);
		assertTrue(api.requests.contains("/api/googleproducts"));
		// Each row joins a duration with the price, prefixed by a dollar sign.
		assertTrue(visibleText(buy).containsAll(List.of("1 month $4.99", "6 months $19.99", "12 months $29.99")));
		assertTrue(buy.orderButton.isEnabled());
		// Two rounds show that an order ending unpaid leaves the button enabled for another try.
		for (int attempt = 0; attempt < 2; attempt++) {
			buy.orderButton.performClick();
			settle();
			// Nothing is reported while the purchase is unpaid.
			assertFalse(api.requests.contains("/api/googlepurchase"));
			assertTrue(buy.orderButton.isEnabled());
			assertEquals(buy, top());
		}
	}

	@Test
	public void unknownProductShowsIdAndPaidPurchaseIsReportedAndConsumed() throws Exception {
		MainActivity main = StartApp.launch();
		BuyBartActivity buy = (BuyBartActivity) tapOnStart(R.id.start_buy_button);
		// The test's own product list: one product the store doesn't know.
		BartApi.getInstance().onReportResult(new JSONObject("{\"products\": [{\"product_id\": \"elberix_6_months\","
				+ " \"price\": \"19.99\"}, {\"product_id\": \"elberix_lifetime\"}]}"), URL + "googleproducts", "1.0");
		settle();
		// elberix_lifetime, which has no price, is listed by its id alone.
		assertEquals(List.of("6 months $19.99", "elberix_lifetime"), buy.productItems);
		assertTrue(visibleText(buy).contains("elberix_lifetime"));

		buy.orderButton.performClick();
		settle();
		int before = api.requests.size();
		// Feeds the store's paid result straight in, with the developer payload the activity
		// expects.
		buy.onActivityResult(BuyBartActivity.PURCHASE_REQUEST_CODE, Activity.RESULT_OK,
				store.paidPurchase(buy.getPackageName(), "elberix_6_months", BuyBartActivity.developerPayload));
		settle();
		// A paid purchase is reported first, then the licence status is refreshed.
		assertEquals(List.of("/api/googlepurchase", "/api/status"), since(before));
		// The store holds no purchases afterwards, so the purchase was consumed.
		assertTrue(((InAppBillingService.Store) store.onBind(null)).purchases().isEmpty());
	}

	@Test
	public void noBillingServiceLeavesOrderDisabled() throws Exception {
		MainActivity main = StartApp.launch();
		// The store's bind is not answered: no binder.
		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(billing,
				new ComponentName("com.android.vending", InAppBillingService.class.getName()), null);
		BuyBartActivity buy = (BuyBartActivity) tapOnStart(R.id.start_buy_button);
		// The sku list is known without billing, but no product rows are built from it.
		assertEquals(List.of("elberix_1_month", "elberix_6_months", "elberix_12_months"), buy.productSkus);
		assertFalse(buy.setupComplete);
		assertTrue(buy.productItems.isEmpty());
		// Setup never completes, so ordering stays off.
		assertFalse(buy.orderButton.isEnabled());
	}
}
