/*
 * Launches the app through StartApp and walks from the start screen into the main screen. It then
 * exercises the three tabs, the purchase and share popups, feed sharing and the tab backgrounds.
 * The static helpers read shared state: request paths recorded at StartApp.api, the dialogs shown
 * so far, and the hits collected by MainActivity.tracker. Every tap or broadcast is followed by
 * StartApp.settle before assertions, because replies and UI updates arrive afterwards.
 */
package com.elberix.elberix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.widget.Button;
import android.widget.ImageView;

import de.blinkt.openvpn.core.OpenVPN;
import de.blinkt.openvpn.core.ConnectionStatus;

import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Start screen and main screen from the app's launch. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	static int count(String path) {
		// Counts every occurrence, so tests compare against a count taken earlier rather than
		// against an absolute number.
		return Collections.frequency(StartApp.api.requests, path);
	}

	/** The showing PopupDialog with this title, or null. */
	static PopupDialog popup(int title) {
		// Scans every dialog shown so far, dismissed ones included, so isShowing filters them out
		// and the title text picks the right popup.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof PopupDialog && dialog.isShowing()
					&& ((PopupDialog) dialog).titleView.getText().toString().equals(dialog.getContext().getString(title))) {
				return (PopupDialog) dialog;
			}
		}
		return null;
	}

	/** Whether analytics got a hit naming this action or screen. */
	static boolean hit(String name) {
		for (Map<String, String> hit : MainActivity.tracker.hits) {
			// Matches any value in a hit's map, so action names and screen names are found alike.
			if (hit.containsValue(name)) {
				return true;
			}
		}
		return false;
	}

	/** The first pixel of an image on a tab's page (Home fades to its new one). */
	static int pixel(MainActivity main, int page, int id) {
		// The tag is the one FragmentPagerAdapter gives each page, built from the pager id and the
		// page index.
		Drawable image = ((ImageView) main.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":"
				+ page).getView().findViewById(id)).getDrawable();
		// Layer 1 of a TransitionDrawable is the image being faded to, so Home's new background is
		// read even in the middle of the fade.
		image = image instanceof TransitionDrawable ? ((TransitionDrawable) image).getDrawable(1) : image;
		return ((BitmapDrawable) image).getBitmap().getPixel(0, 0);
	}

	static StartActivity startScreen() {
		return (StartActivity) StartApp.top();
	}

	static void trial() throws Exception {
		startScreen().trialButton.performClick();
		StartApp.settle();
	}

	@Test
	public void trialLeavesMainScreenWithThreeTabs() throws Exception {
		MainActivity main = StartApp.launch();
		StartActivity start = startScreen();
		start.trialButton.performClick();
		StartApp.settle();
		// The start screen ends with RESULT_OK, and only the main screen stays open.
		assertEquals(Activity.RESULT_OK, shadowOf(start).getResultCode());
		assertEquals(1, StartApp.open.size());
		assertFalse(main.isFinishing());
		ActionBar bar = main.getActionBar();
		assertEquals(3, bar.getTabCount());
		assertEquals("Home Servers Settings", bar.getTabAt(0).getText() + " " + bar.getTabAt(1).getText() + " "
				+ bar.getTabAt(2).getText());
	}

	@Test
	public void buyOpensItsScreenAndBackClosesTheApp() throws Exception {
		MainActivity main = StartApp.launch();
		startScreen().buyButton.performClick();
		StartApp.settle();
		assertTrue(StartApp.top() instanceof BuyBartActivity);
		StartApp.top().onBackPressed();
		StartApp.settle();
		// Back from Buy returns to the start screen; back from there closes the app.
		startScreen().onBackPressed();
		StartApp.settle();
		assertTrue(main.isFinishing());
		assertTrue(StartApp.open.isEmpty());
	}

	@Test
	public void offlineDisablesActivateAndBuyAndOnlineRegistersAgain() throws Exception {
		MainActivity main = StartApp.launch();
		StartActivity start = startScreen();
		ConnectivityManager connectivity = main.getSystemService(ConnectivityManager.class);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// A null active network makes the app treat the device as offline; the saved info brings
		// it back online further down.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		StartApp.settle();
		assertFalse(start.activateButton.isEnabled());
		assertFalse(start.buyButton.isEnabled());
		// Trial stays available offline, while activate and buy need the network.
		assertTrue(start.trialButton.isEnabled());
		// Registrations so far, since the launch has already made some.
		int registered = count("/api/registerhardware");
		shadowOf(connectivity).setActiveNetworkInfo(network);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		StartApp.settle();
		assertTrue(start.activateButton.isEnabled());
		assertTrue(start.buyButton.isEnabled());
		// The start screen, Servers and Settings each register again.
		assertEquals(registered + 3, count("/api/registerhardware"));
	}

	@Test
	public void tabsAndPagerMoveTogether() throws Exception {
		MainActivity main = StartApp.launch();
		trial();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		main.getActionBar().getTabAt(1).select();
		StartApp.settle();
		// Selecting a tab moves the pager, and each page's screen name goes to analytics.
		assertEquals(1, pager.getCurrentItem());
		assertTrue(hit("VPNProfileList"));
		pager.setCurrentItem(2);
		StartApp.settle();
		// Moving the pager selects the matching tab in turn.
		assertEquals(2, main.getActionBar().getSelectedNavigationIndex());
		assertTrue(hit("GeneralSettings"));
	}

	@Test
	public void purchasePopupOnceAndItsOkOpensBuy() throws Exception {
		MainActivity main = StartApp.launch();
		trial();
		// The licence stand-in's status shows no time left.
		PopupDialog dialog = popup(R.string.buy_popup_title);
		assertNotNull(dialog);
		assertEquals("Later", ((Button) dialog.findViewById(R.id.cancelButton)).getText());
		// OK dismisses the popup and opens the Buy screen.
		dialog.getOkButton().performClick();
		StartApp.settle();
		assertTrue(StartApp.top() instanceof BuyBartActivity);
		assertFalse(dialog.isShowing());
		StartApp.top().onBackPressed();
		// A second status reply must not show the popup again.
		BartApi.getInstance().getStatus();
		StartApp.settle();
		assertEquals(null, popup(R.string.buy_popup_title));
	}

	@Test
	public void sharePopupOkAndCancel() throws Exception {
		MainActivity main = StartApp.launch();
		trial();
		main.showShareDialog();
		popup(R.string.share_popup_title).findViewById(R.id.cancelButton).performClick();
		StartApp.settle();
		assertEquals(null, popup(R.string.share_popup_title));
		assertTrue(hit("tapCancel"));
		// Cancel leaves no story waiting.
		assertFalse(main.pendingFeedPost);
		// No Facebook app and no session: the story waits for a session.
		main.showShareDialog();
		popup(R.string.share_popup_title).getOkButton().performClick();
		StartApp.settle();
		assertEquals(null, popup(R.string.share_popup_title));
		assertTrue(hit("tapOK"));
		assertTrue(main.pendingFeedPost);
	}

	@Test
	public void completedShareIsStoredAndReported() throws Exception {
		MainActivity main = StartApp.launch();
		trial();
		int shares = count("/api/facebookshare");
		// postFeedStory opens feedDialog directly, without the share popup.
		main.postFeedStory();
		assertTrue(main.feedDialog.isShowing());
		main.feedDialog.cancel();
		StartApp.settle();
		// Cancelling the feed dialog only shows a toast; the count check below shows that nothing
		// was reported.
		assertEquals("Sharing cancelled", ShadowToast.getTextOfLatestToast());
		main.postFeedStory();
		Bundle post = new Bundle();
		post.putString("post_id", "1");
		// A post_id in the result marks the share as done: the shared preference is set and one
		// facebookshare request is made.
		main.feedDialog.complete(post, null);
		StartApp.settle();
		assertFalse(main.feedDialog.isShowing());
		assertEquals("Thank you for sharing!", ShadowToast.getTextOfLatestToast());
		assertTrue(main.preferences.getBoolean("shared", false));
		assertEquals(shares + 1, count("/api/facebookshare"));
		// With the Facebook app its share screen answers through uiHelper.
		ComponentName facebook = new ComponentName("com.facebook.katana", "Share");
		IntentFilter platform = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
		platform.addCategory(Intent.CATEGORY_DEFAULT);
		// Registering an activity with the platform intent filter makes the share intent resolve,
		// so OK now starts that activity for a result.
		shadowOf(main.getPackageManager()).addActivityIfNotPresent(facebook);
		shadowOf(main.getPackageManager()).addIntentFilterForActivity(facebook, platform);
		main.showShareDialog();
		popup(R.string.share_popup_title).getOkButton().performClick();
		StartApp.settle();
		Intent share = shadowOf(main).getNextStartedActivityForResult().intent;
		// The reply echoes the CALL_ID that the share intent was sent with and reports a completed
		// post gesture.
		shadowOf(main).receiveResult(share, Activity.RESULT_OK, new Intent()
				.putExtra("com.facebook.platform.extra.DID_COMPLETE", true)
				.putExtra("com.facebook.platform.extra.COMPLETION_GESTURE", "post")
				.putExtra("com.facebook.platform.protocol.CALL_ID", share.getStringExtra("com.facebook.platform.protocol.CALL_ID")));
		StartApp.settle();
		// A share completed in the Facebook app is reported once more.
		assertEquals(shares + 2, count("/api/facebookshare"));
	}

	@Test
	public void serversAndSettingsShowHomesBackground() throws Exception {
		MainActivity main = StartApp.launch();
		trial();
		// The colour of Home's backgroundRepeat image is the one the other two pages' backgrounds
		// must match.
		int blue = pixel(main, 0, R.id.backgroundRepeat);
		assertEquals(blue, pixel(main, 1, R.id.background));
		assertEquals(blue, pixel(main, 2, R.id.background));
		// The tunnel reports connected: Home writes green under the same key, the others follow.
		OpenVPN.updateState("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
		// Switching tabs makes the other pages pick up Home's new background.
		main.getActionBar().getTabAt(1).select();
		StartApp.settle();
		int green = pixel(main, 0, R.id.backgroundRepeat);
		// The connected state must change Home's colour, or the checks below would pass trivially.
		assertNotEquals(blue, green);
		assertEquals(green, pixel(main, 1, R.id.background));
		assertEquals(green, pixel(main, 2, R.id.background));
	}
}
