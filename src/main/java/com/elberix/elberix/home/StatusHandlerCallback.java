/*
 * Applies the connection codes posted by HomeFragment.updateState to the home screen on the
 * handler's thread. It moves the switch silently and sets protectedFlag, the status text, the LED
 * and the backgrounds. On connect it also counts an achievement and unlocks one tied to the
 * current Wi-Fi name. Each instance serves one fragment type, and handleMessage picks its path by
 * which reference is non-null.
 */
package com.elberix.elberix.home;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elberix.elberix.BartApi;
import com.elberix.elberix.MainActivity;
import com.elberix.elberix.R;

import de.blinkt.openvpn.core.ProfileManager;

import java.util.Locale;

/**
 * Handles the codes posted by the level callback: -1 for not connected or auth failed, 0 for
 * connecting or waiting for input, 1 for connected. Built with a ServerListFragment instead, it
 * updates the server list (handleServerListMessage).
 */
final class StatusHandlerCallback implements Handler.Callback {
	/**
	 * Exactly one of home and fragment is set, so handleMessage can branch on home being null.
	 */
	final HomeFragment home;
	final ServerListFragment fragment;

	StatusHandlerCallback(HomeFragment homeFragment) {
		super();
		home = homeFragment;
		fragment = null;
	}

	StatusHandlerCallback(ServerListFragment fragment) {
		this.fragment = fragment;
		home = null;
	}

	@Override
	public final boolean handleMessage(Message msg) {
		if (home == null) {
			return handleServerListMessage(msg);
		}
		// Not connected: protectedFlag is cleared so a later network change shows "not protected"
		// again, and the backgrounds fade to blue.
		if (msg.arg1 == -1) {
			home.rotatingSwitch.turnOffSilently();
			home.protectedFlag = false;
			home.connectionText.setText(R.string.not_protected);
			home.statusLed.setImageResource(R.drawable.status_led_off);
			home.setBackgroundImage(home.backgroundRepeat, R.drawable.bg_blue_repeatx, true);
			home.setBackgroundImage(home.background, R.drawable.bg_blue, false);
			home.setLedState(msg.arg1);
		} else if (msg.arg1 == 1) {
			home.rotatingSwitch.turnOnSilently();
			home.protectedFlag = true;
			home.connectionText.setText(R.string.protected_now);
			home.statusLed.setImageResource(R.drawable.status_led_on);

			home.setBackgroundImage(home.backgroundRepeat, R.drawable.bg_green_repeatx, true);
			home.setBackgroundImage(home.background, R.drawable.bg_green, false);

			home.setLedState(msg.arg1);

			// Achievements need the activity, so they are skipped if the fragment is detached when
			// the message arrives.
			if (home.getActivity() != null) {
				((MainActivity) home.getActivity()).achievements.increment(R.string.achievement_elberix_connect_5);

				WifiManager wiffi = (WifiManager) ((MainActivity) home.getActivity()).getSystemService(Context.WIFI_SERVICE);
				String SSID;

				// Each missing step (no Wi-Fi service, no connection info or no name) falls back
				// to an empty string, which matches none of the patterns below.
				if (wiffi == null) {
					SSID = "";
				} else {
					WifiInfo wifiInfo = wiffi.getConnectionInfo();

					if (wifiInfo == null) {
						SSID = "";
					} else {
						SSID = wifiInfo.getSSID();

						if (SSID == null) {
							SSID = "";
						} else {
							Log.i("SSID", SSID);
						}
					}
				}

				// Matching ignores case and the quotes Android puts around the name. The first
				// match wins, so one connect unlocks at most one SSID achievement.
				SSID = SSID.toLowerCase(Locale.ROOT).replace("\"", "");

				// The two regex patterns accept their two words either adjacent or separated by
				// any run of dashes, dots, colons or spaces.
				if (SSID.equals("red-sky")) {
					((MainActivity) home.getActivity()).achievements.unlock(R.string.achievement_redsky_ssid);
				} else if (SSID.contains("mcdonald")) {
					((MainActivity) home.getActivity()).achievements.unlock(R.string.achievement_mcdonalds_ssid);
				} else if (SSID.contains("starbucks")) {
					((MainActivity) home.getActivity()).achievements.unlock(R.string.achievement_starbucks_ssid);
				} else if (SSID.matches(".*burger[-.: ]{0,}king.*")) {
					((MainActivity) home.getActivity()).achievements.unlock(R.string.achievement_burger_king_ssid);
				} else if (SSID.contains("kfc")) {
					((MainActivity) home.getActivity()).achievements.unlock(R.string.achievement_kfc_ssid);
				} else if (SSID.contains("subway")) {
					((MainActivity) home.getActivity()).achievements.unlock(R.string.achievement_subway_ssid);
				} else if (SSID.matches(".*pizza[-.: ]{0,}hut.*")) {
					((MainActivity) home.getActivity()).achievements.unlock(R.string.achievement_pizzahut_ssid);
				}
			}
		} else if (msg.arg1 == 0) {
			// Connecting or waiting: the switch shows on and the backgrounds fade to orange, but
			// protectedFlag keeps its previous value.
			home.rotatingSwitch.turnOnSilently();
			home.connectionText.setText(R.string.protecting);
			home.statusLed.setImageResource(R.drawable.status_led_on_one);

			home.setBackgroundImage(home.backgroundRepeat, R.drawable.bg_orange_repeatx, true);
			home.setBackgroundImage(home.background, R.drawable.bg_orange, false);
			home.setLedState(msg.arg1);
		}

		// Every message is reported as handled.
		return true;
	}

	/**
	 * Updates the server list only while it is attached and has an adapter and a list view. The
	 * checked row is cleared first. An arg1 of 0 leaves no row checked and clears vpnConnected,
	 * while any other value checks the connected profile's row. The location display and the IP
	 * are then refreshed.
	 */
	private boolean handleServerListMessage(Message msg) {
		if (fragment.adapter != null && fragment.isAdded() && fragment.getListView() != null) {
			int checkedItemPosition = fragment.getListView().getCheckedItemPosition();
			fragment.getListView().setItemChecked(checkedItemPosition, false);
			if (msg.arg1 == 0) {
				fragment.vpnConnected = false;
			} else {
				fragment.vpnConnected = true;
				fragment.getListView().setItemChecked(fragment.adapter.getPosition(ProfileManager.getConnectedProfile()), true);
			}
			fragment.updateLocationDisplay();
			BartApi.getInstance().fetchIp();
		}
		return true;
	}
}
