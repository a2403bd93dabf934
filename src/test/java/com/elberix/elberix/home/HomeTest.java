/*
 * Checks MainActivity's Home tab end to end: the rotating switch and the on and off buttons
 * connecting and dropping a VPN profile, and the status text, background, LED and switch following
 * each VPN level. It also covers refusals for no time, no network and no profiles, plus what
 * survives recreation and a relaunch. Each test enters through launch, which runs StartApp.launch
 * and taps Trial, and most then call timeLeft so that a connect is allowed. Every action is
 * followed by StartApp.settle, so background requests, started services and activity results are
 * finished before the asserts.
 */
package com.elberix.elberix.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.graphics.drawable.AnimationDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elberix.elberix.BartApi;
import com.elberix.elberix.MainActivity;
import com.elberix.elberix.R;
import com.elberix.elberix.StartApp;

import de.blinkt.openvpn.core.OpenVPN;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * One hour in milliseconds: 60 * 60 * 1000.
	 */
	static final long HOUR = 3600000;

	/** The app from its launcher, past the start screen's Trial button. */
	static MainActivity launch() throws Exception {
		MainActivity main = StartApp.launch();
		StartApp.top().findViewById(R.id.start_trial_button).performClick();
		StartApp.settle();
		return main;
	}

	static HomeFragment home(MainActivity main) {
		// This is the tag FragmentPagerAdapter gives page 0 of the pager, so the Home page is
		// found without going through the adapter.
		return (HomeFragment) main.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
	}

	/** The test's own licence: time left (the stand-in refuses). */
	static void timeLeft(long ms) throws Exception {
		// The field is reached by reflection; a negative ms gives an expiry in the past.
		Field f = BartApi.class.getDeclaredField("expireTime");
		f.setAccessible(true);
		f.setLong(BartApi.getInstance(), System.currentTimeMillis() + ms);
	}

	static void tap(View v) {
		// A down and an up at the view's centre, 50 ms apart in event time, dispatched directly so
		// that the switch handles a real touch rather than performClick.
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, v.getWidth() / 2, v.getHeight() / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, v.getWidth() / 2, v.getHeight() / 2, 0));
	}

	static int led(ImageView v) {
		// Returns the resource id the LED's current drawable was created from, so asserts can
		// compare it with R.drawable values.
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	static int shareDialogs(MainActivity main) {
		// Counts only the shown dialogs whose popupTitle reads the share title, so other popups on
		// screen are ignored.
		int n = 0;
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView title = (TextView) d.findViewById(R.id.popupTitle);
			n += title != null && title.getText().toString().equals(main.getString(R.string.share_popup_title)) ? 1 : 0;
		}
		return n;
	}

	/** The switch connects the profile nearest to the API's location (Berlin). */
	@Test
	public void switchConnectsNearestProfile() throws Exception {
		MainActivity main = launch();
		HomeFragment home = home(main);
		// The Red-Sky SSID is what the SSID achievement assert below expects to be unlocked.
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID("Red-Sky");
		shadowOf((WifiManager) main.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		timeLeft(HOUR);
		tap(home.rotatingSwitch);
		StartApp.settle();
		assertEquals("Berlin", ProfileManager.getConnectedProfile().name);
		assertNotNull(main.vpnService.connection);
		assertEquals("Protected", home.connectionText.getText().toString());
		assertTrue(home.rotatingSwitch.switchedOn);
		assertEquals(R.drawable.bg_green, home.background.getTag());
		assertEquals(R.drawable.status_led_on, led(home.statusLed));
		// One connect counts as a single increment towards the five-connect achievement.
		assertEquals(Integer.valueOf(1), main.achievements.increments.get(main.getString(R.string.achievement_elberix_connect_5)));
		assertTrue(main.achievements.unlocked.contains(main.getString(R.string.achievement_redsky_ssid)));
		// A parent measuring at most 500 wide and exactly 300 high gets a 300 square.
		home.rotatingSwitch.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.AT_MOST),
				View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
		assertEquals(300, home.rotatingSwitch.getMeasuredWidth());
		assertEquals(300, home.rotatingSwitch.getMeasuredHeight());
	}

	/** On connects, Off disconnects the running VPN through vpnService.connection. */
	@Test
	public void offButtonDisconnects() throws Exception {
		MainActivity main = launch();
		HomeFragment home = home(main);
		timeLeft(HOUR);
		home.connectionButtonOn.performClick();
		StartApp.settle();
		assertEquals("Protected", home.connectionText.getText().toString());
		home.connectionButtonOff.performClick();
		StartApp.settle();
		// Off clears the connected profile and returns every indicator to the blue, not protected
		// state.
		assertNull(ProfileManager.getConnectedProfile());
		assertFalse(home.rotatingSwitch.switchedOn);
		assertEquals("Not protected", home.connectionText.getText().toString());
		assertEquals(R.drawable.bg_blue, home.background.getTag());
		assertEquals(R.drawable.status_led_off, led(home.statusLed));
	}

	/** Connect refusals: no time left (licence stand-in), no network, no profiles. */
	@Test
	public void refusals() throws Exception {
		MainActivity main = launch();
		HomeFragment home = home(main);
		// timeLeft has not been called yet, so this connect is refused and the app moves to tab 2,
		// the Settings tab.
		home.connectionButtonOn.performClick();
		StartApp.settle();
		assertFalse(home.rotatingSwitch.switchedOn);
		assertEquals(2, main.getActionBar().getSelectedNavigationIndex());
		assertNull(ProfileManager.getConnectedProfile());

		main.selectTab(0);
		timeLeft(HOUR);
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// A null active network followed by the connectivity broadcast is how the app is told the
		// network went away.
		shadowOf(cm).setActiveNetworkInfo(null);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		StartApp.settle();
		assertEquals("No network", home.connectionText.getText().toString());
		// Both the button and the switch are tried offline; neither connects, and the tab stays at
		// 0.
		home.connectionButtonOn.performClick();
		tap(home.rotatingSwitch);
		StartApp.settle();
		assertFalse(home.rotatingSwitch.switchedOn);
		assertEquals(0, main.getActionBar().getSelectedNavigationIndex());
		assertNull(ProfileManager.getConnectedProfile());

		shadowOf(cm).setActiveNetworkInfo(net);
		main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		StartApp.settle();
		assertEquals("Not protected", home.connectionText.getText().toString());
		// With time and a network present, emptying the profile map leaves only the
		// missing-servers refusal.
		ProfileManager.getInstance(main).profiles.clear();
		timeLeft(HOUR);
		home.connectionButtonOn.performClick();
		StartApp.settle();
		assertEquals("No servers", home.connectionText.getText().toString());
		assertFalse(home.rotatingSwitch.switchedOn);
	}

	/** Text, background, LED and switch for each group of levels the VPN reports. */
	@Test
	public void statusFollowsLevels() throws Exception {
		MainActivity main = launch();
		HomeFragment home = home(main);
		timeLeft(HOUR);
		// Each row holds a level, the expected text, background tag, LED resource and switch
		// state; the order is chosen so that every step changes every indicator: orange, green,
		// blue, orange, blue.
		Object[][] levels = {
				{ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED, "Protecting…", R.drawable.bg_orange, R.drawable.status_led_protecting, true},
				{ConnectionStatus.LEVEL_CONNECTED, "Protected", R.drawable.bg_green, R.drawable.status_led_on, true},
				{ConnectionStatus.LEVEL_AUTH_FAILED, "Not protected", R.drawable.bg_blue, R.drawable.status_led_off, false},
				{ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT, "Protecting…", R.drawable.bg_orange, R.drawable.status_led_protecting, true},
				{ConnectionStatus.LEVEL_NOTCONNECTED, "Not protected", R.drawable.bg_blue, R.drawable.status_led_off, false}};
		for (Object[] level : levels) {
			// Drives the level through OpenVPN's state update rather than through a real tunnel.
			OpenVPN.updateState("STATE", "", 0, (ConnectionStatus) level[0]);
			StartApp.settle();
			assertEquals(level[1], home.connectionText.getText().toString());
			assertEquals(level[2], home.background.getTag());
			assertEquals(level[3], led(home.statusLed));
			assertEquals(level[4], home.rotatingSwitch.switchedOn);
			// The protecting LED flashes.
			assertEquals(level[3].equals(R.drawable.status_led_protecting), home.statusLed.getDrawable() instanceof AnimationDrawable
					&& ((AnimationDrawable) home.statusLed.getDrawable()).isRunning());
		}
	}

	/** Rotation: the new tabs follow the API and the VPN; the old Home is let go. */
	@Test
	public void recreatedTabsKeepListening() throws Exception {
		MainActivity main = launch();
		HomeFragment old = home(main);
		Bundle state = new Bundle();
		((ActivityController<?>) StartApp.open.get(0)[0]).saveInstanceState(state).pause().stop().destroy();
		main = Robolectric.buildActivity(MainActivity.class, main.getIntent()).setup(state).get();
		StartApp.settle();
		List<?> vpnListeners = (List<?>) StartApp.getStatic(OpenVPN.class, "listeners");
		// The destroyed Home must have left OpenVPN's listener list, while the restored Servers
		// page must be in it.
		assertFalse(vpnListeners.contains(old));
		ServerListFragment servers = (ServerListFragment) main.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
		assertTrue(vpnListeners.contains(servers));
		// An ip report with empty latitude and longitude must still update the restored Servers
		// page's location line.
		BartApi.getInstance().onReportResult(new JSONObject().put("ip", "10.0.0.9").put("country_name", "Austria").put("country_code", "AT")
				.put("city", "Graz").put("latitude", "").put("longitude", ""), "https://api.service.example/api/ip", "1");
		assertEquals("Austria (Graz)", ((TextView) servers.getView().findViewById(R.id.currentLocation)).getText().toString());
		SettingsFragment settings = (SettingsFragment) main.getFragmentByTag("SETTINGS_TAG");
		// Send logs on the restored Settings tab must still reach the server and show a case id.
		SettingsTest.tap(settings, "sendlogs");
		assertTrue(SettingsTest.summary(settings, "sendlogs").startsWith("CASE ID: "));
	}

	/** The tooltip's OK removes it, and it stays gone on the next launch. */
	@Test
	public void tutorialOkRemovesTooltipForGood() throws Exception {
		MainActivity main = launch();
		View page = home(main).getView();
		assertTrue(page.findViewById(R.id.toolTipLayout).isShown());
		page.findViewById(R.id.toolTipButton).performClick();
		assertNull(page.findViewById(R.id.toolTipLayout));
		// launch runs prepare again, which clears open and static state but not saved preferences,
		// so the missing tooltip shows that the OK was stored.
		main = launch();
		assertNull(home(main).getView().findViewById(R.id.toolTipLayout));
	}

	/** With the Facebook app installed, the third counted launch offers the share. */
	@Test
	public void thirdLaunchOffersShare() throws Exception {
		// An installed package with this name makes the share offer possible: launches 1 and 2
		// show none, launch 3 exactly one.
		PackageInfo facebook = new PackageInfo();
		facebook.packageName = "com.facebook.katana";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(facebook);
		for (int n = 1; n <= 3; n++) {
			MainActivity main = launch();
			assertEquals("launch " + n, n == 3 ? 1 : 0, shareDialogs(main));
		}
	}

	/** The switch's queue: two quick taps end off, and the switch turns again after. */
	@Test
	public void quickTapsEndInLastState() throws Exception {
		MainActivity main = launch();
		HomeFragment home = home(main);
		timeLeft(HOUR);
		// Both taps come before settle, so the second is queued behind the first; the switch must
		// end off with no profile connected, and a later tap must still turn it on.
		tap(home.rotatingSwitch);
		tap(home.rotatingSwitch);
		StartApp.settle();
		assertFalse(home.rotatingSwitch.switchedOn);
		assertNull(ProfileManager.getConnectedProfile());
		tap(home.rotatingSwitch);
		StartApp.settle();
		assertTrue(home.rotatingSwitch.switchedOn);
		assertEquals("Protected", home.connectionText.getText().toString());
	}
}
