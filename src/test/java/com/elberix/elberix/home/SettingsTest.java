/*
 * Checks MainActivity's Settings tab: the activation banner and its colour following licence
 * replies and network changes, the timer wording, the expiry notification and tooltip, the
 * promotion summary and tab icon, the near-expiry toast, sending logs, and the preferences that
 * open screens. Tests reach the tab through trial after StartApp.launch. They change the licence
 * either by feeding status replies into BartApi or by setting the expiry through
 * HomeTest.timeLeft. The helpers settle after each change so asserts see the finished state.
 */
package com.elberix.elberix.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.elberix.elberix.AboutActivity;
import com.elberix.elberix.ActivateActivity;
import com.elberix.elberix.BartApi;
import com.elberix.elberix.BuyBartActivity;
import com.elberix.elberix.MainActivity;
import com.elberix.elberix.R;
import com.elberix.elberix.StartApp;

import de.blinkt.openvpn.core.ProfileManager;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * In milliseconds: MIN is 60000, HOUR 3600000 and DAY 86400000.
	 */
	static final long MIN = 60000, HOUR = 60 * MIN, DAY = 24 * HOUR;

	/** Past the start screen's Trial button: the Settings tab. */
	static SettingsFragment trial(MainActivity main) throws Exception {
		StartApp.top().findViewById(R.id.start_trial_button).performClick();
		StartApp.settle();
		return (SettingsFragment) main.getFragmentByTag("SETTINGS_TAG");
	}

	/** The test's own status reply: licence (or 0) ending in `left` ms. */
	static void status(long left, int license) throws Exception {
		// Formats the expiry in local time in the reply's date layout, so left = -1000 gives a
		// time one second ago.
		String expire = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(System.currentTimeMillis() + left));
		// Calls the reply handler directly with the status URL, so no request reaches the server.
		BartApi.getInstance().onReportResult(new JSONObject().put("expire", expire).put("current_license", license),
				"https://api.service.example/api/status", "1.0");
		StartApp.settle();
	}

	/** Taps a preference's row as the list does. */
	static void tap(SettingsFragment tab, String key) throws Exception {
		ListView list = (ListView) tab.getView().findViewById(android.R.id.list);
		for (int n = 0; n < list.getCount(); n++) {
			// Compares by identity with the Preference object and clicks only the matching row; a
			// key that is not in the list clicks nothing.
			if (list.getItemAtPosition(n) == tab.findPreference(key)) {
				list.performItemClick(null, n, n);
			}
		}
		StartApp.settle();
	}

	static void assertBanner(SettingsFragment tab, int text, int color) {
		View view = tab.getView();
		assertEquals(tab.getString(text), ((TextView) view.findViewById(R.id.activation)).getText().toString());
		// The colour is read from the layout's ColorDrawable background; a background of any other
		// drawable type fails the cast.
		assertEquals(tab.getResources().getColor(color), ((ColorDrawable) view.findViewById(R.id.activatedLayout).getBackground()).getColor());
	}

	/** Network lost (null) or back: Buy, Serial key and Send logs follow. */
	static void network(SettingsFragment tab, NetworkInfo network) throws Exception {
		shadowOf(tab.getActivity().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(network);
		tab.getActivity().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		StartApp.settle();
		for (String key : new String[] {"buybart", "serialkey", "sendlogs"}) {
			// Each preference must be enabled exactly when a network is given; the key serves as
			// the failure message.
			assertEquals(key, network != null, tab.findPreference(key).isEnabled());
		}
	}

	static String summary(SettingsFragment tab, String key) {
		return tab.findPreference(key).getSummary().toString();
	}

	static int tabIcon(MainActivity main) {
		// The resource id of the third tab's icon, which the promotion test expects to switch
		// between the info and plain settings icons.
		return shadowOf(main.getActionBar().getTabAt(2).getIcon()).getCreatedFromResId();
	}

	static String timer(SettingsFragment tab, long left) throws Exception {
		HomeTest.timeLeft(left);
		TextView timer = (TextView) tab.getView().findViewById(R.id.activationStatusText);
		// Draws the timer before reading it, so the text reflects the expiry just set.
		timer.draw(new Canvas(Bitmap.createBitmap(400, 50, Bitmap.Config.ARGB_8888)));
		return timer.getText().toString();
	}

	/** Banner at the start, activated, offline; back online it registers. */
	@Test
	public void bannerFollowsLicenceAndNetwork() throws Exception {
		MainActivity main = StartApp.launch();
		SettingsFragment tab = trial(main);
		assertBanner(tab, R.string.not_activated, R.color.red);

		status(30 * DAY, 1);
		assertBanner(tab, R.string.activated, R.color.green);

		NetworkInfo network = main.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
		network(tab, null);
		assertBanner(tab, R.string.no_network, R.color.red);

		List<String> requests = StartApp.api.requests;
		int before = requests.size();
		network(tab, network);
		// Servers and Settings register again; Settings asks the status (refused).
		List<String> after = requests.subList(before, requests.size());
		assertEquals(2, Collections.frequency(after, "/api/registerhardware"));
		assertTrue(after.contains("/api/status"));
		assertBanner(tab, R.string.not_activated, R.color.red);
	}

	/** TimerView's wording at its thresholds. */
	@Test
	public void timerWording() throws Exception {
		MainActivity main = StartApp.launch();
		SettingsFragment tab = trial(main);
		// From the offsets: 4 days and a minute reads in days; an hour less falls below 4 days and
		// reads 95 hours; 90 minutes and half a second reads 1h 30m; 60 minutes 30.5 s reads 1h
		// 00m, so seconds are dropped while an hour remains; 59 minutes 30.5 s reads 59m 30s.
		assertEquals("4 days left", timer(tab, 4 * DAY + MIN));
		assertEquals("95 hours left", timer(tab, 4 * DAY - HOUR + MIN));
		assertEquals("1h 30m left", timer(tab, 90 * MIN + 500));
		assertEquals("1h 00m left", timer(tab, 60 * MIN + 30500));
		assertEquals("59m 30s left", timer(tab, 59 * MIN + 30500));
		assertEquals("Trial expired", timer(tab, -1000));
		// With trial off, the same past expiry is worded as a licence rather than a trial.
		BartApi.getInstance().trial = false;
		assertEquals("License expired", timer(tab, -1000));
	}

	/** The refused status at the start: notification and tooltip. */
	@Test
	public void expiryNotificationAndTooltip() throws Exception {
		MainActivity main = StartApp.launch();
		SettingsFragment tab = trial(main);
		List<Notification> posted = shadowOf(main.getSystemService(NotificationManager.class)).getAllNotifications();
		// The refused status at launch posts exactly one notification, and tapping it opens
		// BuyBartActivity.
		assertEquals(1, posted.size());
		Notification n = posted.get(0);
		assertEquals("Free Trial expired", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(BuyBartActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		View tooltip = tab.getView().findViewById(R.id.toolTipLayout);
		assertEquals(View.VISIBLE, tooltip.getVisibility());
		// Cancel hides the tooltip; a new status request brings it back, and OK both hides it and
		// opens the buy screen tagged winPopup.
		tooltip.findViewById(R.id.cancelButton).performClick();
		StartApp.settle();
		assertEquals(View.GONE, tooltip.getVisibility());

		BartApi.getInstance().getStatus();
		StartApp.settle();
		assertEquals(View.VISIBLE, tooltip.getVisibility());
		tooltip.findViewById(R.id.okButton).performClick();
		StartApp.settle();
		assertEquals(View.GONE, tooltip.getVisibility());
		Activity buy = StartApp.top();
		assertTrue(buy instanceof BuyBartActivity);
		assertEquals("winPopup", buy.getIntent().getStringExtra("fromScreen"));
	}

	/** Promotion at <= 2 days, reset by Buy; more time clears the flag. */
	@Test
	public void promotionUntilBuyTapped() throws Exception {
		MainActivity main = StartApp.launch();
		SettingsFragment tab = trial(main);
		assertEquals(R.drawable.tab_settings_icon_info, tabIcon(main));
		assertEquals("Buy SafeTunnel - special offers", summary(tab, "buybart"));

		tap(tab, "buybart");
		assertTrue(StartApp.top() instanceof BuyBartActivity);
		assertEquals(R.drawable.tab_settings_icon, tabIcon(main));
		assertEquals("Buy SafeTunnel", summary(tab, "buybart"));
		// Tapping Buy sets PROMOTION_CHECKED, which keeps the plain summary even after an expired
		// status.
		assertTrue(main.preferences.getBoolean("PROMOTION_CHECKED", false));
		status(-1000, 0);
		assertEquals("Buy SafeTunnel", summary(tab, "buybart"));

		// Five days left clears the flag; with the flag cleared, 2 days and an hour left brings
		// back the special-offers summary.
		status(5 * DAY, 1);
		assertFalse(main.preferences.getBoolean("PROMOTION_CHECKED", true));
		assertEquals("Buy SafeTunnel", summary(tab, "buybart"));
		status(2 * DAY + HOUR, 1);
		assertEquals("Buy SafeTunnel - special offers", summary(tab, "buybart"));
	}

	/** Toast when the tab is shown with < 2 minutes left. */
	@Test
	public void toastWhenTabShownNearExpiry() throws Exception {
		MainActivity main = StartApp.launch();
		trial(main);
		main.getActionBar().getTabAt(2).select();
		StartApp.settle();
		// At launch the status is refused, so showing the tab warns; with 3 minutes left, no toast
		// appears.
		assertEquals(main.getString(R.string.license_expired_toast), ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		main.getActionBar().getTabAt(0).select();
		status(3 * MIN, 1);
		main.getActionBar().getTabAt(2).select();
		StartApp.settle();
		assertEquals(0, ShadowToast.shownToastCount());
	}

	/** Send logs uploads the VPN log; the case id shows. */
	@Test
	public void sendLogsShowsCaseId() throws Exception {
		MainActivity main = StartApp.launch();
		SettingsFragment tab = trial(main);
		// Starting a profile writes log lines, so the upload has content to send.
		main.launchVpnProfile(ProfileManager.getInstance(main).profiles.values().iterator().next());
		StartApp.settle();
		List<String> reports = StartApp.api.reports;
		int before = reports.size();

		tap(tab, "sendlogs");
		// Exactly one report per tap, containing the profile start line; afterwards the row shows
		// a numeric case id and is disabled.
		assertEquals(before + 1, reports.size());
		assertTrue(reports.get(before).contains("Starting profile "));
		assertTrue(summary(tab, "sendlogs").matches("CASE ID: \\d+"));
		assertFalse(tab.findPreference("sendlogs").isEnabled());
	}

	/** Preferences opening a screen or toasting. */
	@Test
	public void preferenceActions() throws Exception {
		MainActivity main = StartApp.launch();
		SettingsFragment tab = trial(main);
		tap(tab, "serialkey");
		assertTrue(StartApp.top() instanceof ActivateActivity);
		tap(tab, "about");
		assertTrue(StartApp.top() instanceof AboutActivity);
		assertTrue(StartApp.visibleText(StartApp.top()).containsAll(List.of(main.getString(R.string.app_name), "Version 1.0")));
		tap(tab, "rateongoogleplay");
		// prepare registers no market app, so the rating intent cannot resolve and a toast appears
		// instead.
		assertEquals(" unable to find market app", ShadowToast.getTextOfLatestToast());
		tap(tab, "achievements_log_in");
		assertEquals("Google Play Games is not available here", ShadowToast.getTextOfLatestToast());
	}
}
