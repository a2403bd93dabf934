/*
 * Holds the screen that lists VPN profiles sorted by name and shows the current location. Data
 * comes in three ways: BartApi responses reach onResponse, where a hardware registration triggers
 * a server fetch and the server list becomes new profiles in ProfileManager; connectivity
 * broadcasts reach refreshNetworkState through NetworkReceiver; and connection status reaches
 * updateState, which posts to statusHandler. The views bound in onCreateView must exist before
 * updateLocationDisplay runs. The receiver, API listener and state listener are registered in
 * onCreate and onActivityCreated and released together in onDestroy.
 */
package com.elberix.elberix.home;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elberix.elberix.BartApi;
import com.elberix.elberix.ApiListener;
import com.elberix.elberix.ConfigConverter;
import com.elberix.elberix.FileSelect;
import com.elberix.elberix.MainActivity;
import com.elberix.elberix.R;
import com.elberix.elberix.VPNPreferences;
import com.elberix.elberix.VPNProfile;
import com.elberix.elberix.ViewRecycler;

import de.blinkt.openvpn.core.OpenVPN;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.StateListener;
import de.blinkt.openvpn.core.ProfileManager;

import java.util.Collection;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the VPN profiles and shows the current location. It reacts to API responses, connectivity
 * broadcasts and the status callback updateState. It is passed to OpenVPN.addStateListener on
 * each creation and to OpenVPN.removeStateListener in onDestroy.
 */
@SuppressLint("DefaultLocale")
public class ServerListFragment extends ListFragment implements ApiListener, StateListener {
	/**
	 * Set by refreshNetworkState; while true, a tap on a server row launches no profile.
	 */
	boolean networkUnavailable = false;
	/**
	 * Only read in this class, by updateLocationDisplay, to choose the green connected display.
	 */
	boolean vpnConnected = false;

	/**
	 * Registered on the application context in onCreate and unregistered from that same context in
	 * onDestroy.
	 */
	private BroadcastReceiver networkReceiver = new NetworkReceiver(this);

	/**
	 * Set by AddProfileClickListener to the profile it has just created.
	 */
	protected VPNProfile selectedProfile = null;

	/**
	 * updateState only posts a message here. StatusHandlerCallback then updates the list and views on this
	 * handler's looper, the one of the thread that builds the fragment.
	 */
	private Handler statusHandler = new Handler(new StatusHandlerCallback(this));
	/**
	 * Replaced on each setupAdapter call; refreshProfileList fills it from ProfileManager.
	 */
	ServerAdapter adapter;
	private FrameLayout rootLayout;
	ImageView background;
	private TextView currentLocation;
	private ImageView locationIcon;
	private RelativeLayout locationLayout;
	private TextView currentLocationHeader;

	/**
	 * Treats the network as down when there is no active network or it is not available or not
	 * connected. Only a change from down to up calls registerHardware, whose response then fetches
	 * the servers in onResponse. The flag starts false, so the first check made while online
	 * registers nothing.
	 */
	final void refreshNetworkState() {
		NetworkInfo networkInfo = ((ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (networkInfo == null || !networkInfo.isAvailable() || !networkInfo.isConnected()) {
			networkUnavailable = true;
		} else {
			if (networkUnavailable) {
				BartApi.getInstance().registerHardware();
			}
			networkUnavailable = false;
		}
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(false);
		// Because the receiver is registered on the application context, onDestroy must unregister
		// it from that same context.
		getActivity().getApplicationContext().registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
	}

	/**
	 * Connected, with a connected profile in ProfileManager: shows the profile name in green and
	 * unlocks the achievement for its country code. Only the nine listed codes have one. Otherwise
	 * it shows the location from BartApi in blue.
	 */
	final void updateLocationDisplay() {
		if (vpnConnected && ProfileManager.getConnectedProfile() != null) {
			VPNProfile profile = ProfileManager.getConnectedProfile();
			
			// The activity check guards only the achievement unlock; the view updates below rely
			// on onCreateView having bound the views.
			if (getActivity() != null) {
				if (profile.countryCode.equals("RU")) {
					((MainActivity) getActivity()).achievements.unlock(R.string.achievement_server_ru);
				} else if (profile.countryCode.equals("AT")) {
					((MainActivity) getActivity()).achievements.unlock(R.string.achievement_server_at);
				} else if (profile.countryCode.equals("CY")) {
					((MainActivity) getActivity()).achievements.unlock(R.string.achievement_server_cy);
				} else if (profile.countryCode.equals("DE")) {
					((MainActivity) getActivity()).achievements.unlock(R.string.achievement_server_de);
				} else if (profile.countryCode.equals("GB")) {
					((MainActivity) getActivity()).achievements.unlock(R.string.achievement_server_gb);
				} else if (profile.countryCode.equals("LU")) {
					((MainActivity) getActivity()).achievements.unlock(R.string.achievement_server_lu);
				} else if (profile.countryCode.equals("NL")) {
					((MainActivity) getActivity()).achievements.unlock(R.string.achievement_server_nl);
				} else if (profile.countryCode.equals("UA")) {
					((MainActivity) getActivity()).achievements.unlock(R.string.achievement_server_ua);
				} else if (profile.countryCode.equals("US")) {
					((MainActivity) getActivity()).achievements.unlock(R.string.achievement_server_us);
				}
			}
			
			currentLocation.setText(profile.name);
			currentLocation.setTextColor(getResources().getColor(R.color.green_text));
			currentLocationHeader.setTextColor(getResources().getColor(R.color.green_text));
			locationLayout.setBackgroundColor(getResources().getColor(R.color.green));
			locationIcon.setImageResource(R.drawable.ic_localization_active);
			return;
		}
		// Example: country "Germany" with city "Berlin" gives "Germany (Berlin)"; an empty country
		// with city "Berlin" gives "Berlin"; both empty give "Unknown location".
		String countryName = BartApi.getInstance().countryName;
		String city = BartApi.getInstance().city;
		if (countryName.isEmpty() && city.isEmpty()) {
			countryName = "Unknown location";
		} else if (countryName.isEmpty()) {
			countryName += city;
		} else if (!city.isEmpty()) {
			countryName += " (" + city + ")";
		}
		currentLocation.setText(countryName);
		currentLocation.setTextColor(getResources().getColor(R.color.blue_text));
		currentLocationHeader.setTextColor(getResources().getColor(R.color.white));
		locationLayout.setBackgroundColor(getResources().getColor(R.color.blue));
		locationIcon.setImageResource(R.drawable.ic_localization_not_active);
	}

	@SuppressWarnings("deprecation")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Sets networkUnavailable from the current connection before the list is shown.
		refreshNetworkState();
		View view = inflater.inflate(R.layout.vpn_profile_list, container, false);
		rootLayout = (FrameLayout) view.findViewById(R.id.rootLayout);
		background = (ImageView) view.findViewById(R.id.background);
		currentLocation = (TextView) view.findViewById(R.id.currentLocation);
		currentLocationHeader = (TextView) view.findViewById(R.id.currentLocationHeader);
		locationIcon = (ImageView) view.findViewById(R.id.locationIcon);
		locationLayout = (RelativeLayout) view.findViewById(R.id.locationLayout);
		locationLayout.setOnClickListener(new LocationClickListener(this));
		// Runs only after the location views above are bound, since it writes to all of them.
		updateLocationDisplay();
		ViewTreeObserver viewTreeObserver = view.getViewTreeObserver();
		// The listener is added only to a live observer, because adding one to a dead observer
		// throws.
		if (viewTreeObserver.isAlive()) {
			viewTreeObserver.addOnGlobalLayoutListener(new BackgroundLayoutListener(this));
		}
		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Fills the list from ProfileManager before single-choice mode is set on it.
		setupAdapter();
		getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// The registrations happen on every creation, as onDestroy removes them; the fetches only
		// on first creation.
		BartApi.getInstance().addListener(this);
		if (savedInstanceState == null) {
			BartApi.getInstance().registerHardware();
			BartApi.getInstance().fetchIp();
		}
		OpenVPN.addStateListener(this);
	}

	/**
	 * Undoes each registration from onCreate and onActivityCreated, so no callback reaches this
	 * fragment afterwards, then recycles the root layout's views.
	 */
	public void onDestroy() {
		super.onDestroy();
		BartApi.getInstance().removeListener(this);
		getActivity().getApplicationContext().unregisterReceiver(networkReceiver);
		OpenVPN.removeStateListener(this);
		ViewRecycler.recycle(rootLayout);
	}

	/**
	 * All profile lookups go through the ProfileManager singleton, which is obtained with the
	 * application context.
	 */
	final ProfileManager getVpnManager() {
		return ProfileManager.getInstance(getActivity().getApplicationContext());
	}

	@Override
	public final void onResponse(JSONObject json, String url, String error) {
		// The three URL checks are separate ifs that match exact URLs. A hardware registration
		// response always chains to a server fetch.
		if (url.equals("https://api.service.example/api/registerhardware")) {
			BartApi.getInstance().getServers();
		}
		if (url.equals("https://api.service.example/api/servers")) {
			try {
				// A JSONException from any entry ends the loop; profiles added before it stay in
				// ProfileManager, but the list is not refreshed.
				JSONArray servers = json.getJSONArray("servers");
				if (servers == null) {
					return;
				}
				for (int i = 0; i < servers.length(); i++) {
					JSONObject jsonObject = servers.getJSONObject(i);
					String port = "443";
					boolean udp = false;
					// the port may be given as "<port>/<protocol>"
					if (jsonObject.has("port")) {
						// Examples: "1194/udp" gives port "1194" over UDP, and "1194/tcp" gives
						// port "1194" over TCP. A plain "1194" stays TCP, and with no port field
						// the defaults of "443" and TCP stay.
						if (jsonObject.getString("port").split("\\/").length == 2) {
							udp = jsonObject.getString("port").split("\\/")[1].equals("udp");
							port = jsonObject.getString("port").split("\\/")[0];
						} else {
							port = jsonObject.getString("port");
						}
					}
					// Only servers whose name has no profile yet are added; an existing profile
					// with that name keeps its old address, port and credentials.
					if (getVpnManager().getProfileByName(jsonObject.getString("name")) == null) {
						ProfileManager vpnManager = getVpnManager();
						String name = jsonObject.getString("name");
						String ip = jsonObject.getString("ip");
						String country = jsonObject.getString("country");
						String lon = jsonObject.getString("lon");
						String lat = jsonObject.getString("lat");
						// The session id becomes the username and the hashed device id the
						// password, as held by BartApi when the profile is created.
						String sessionId = BartApi.getInstance().sessionId;
						String hashedDeviceId = BartApi.getInstance().hashedDeviceId;
						VPNProfile profile = new VPNProfile(name);
						// Stored with the "[[INLINE]]" prefix, the same marker that
						// InlineDataFragment strips when showing inline data.
						profile.caCertificate = "[[INLINE]]-----BEGIN CERTIFICATE-----\n"
								+ "MIIDtTCCAx6gAwIBAgIJAJnOeIfMEyCmMA0GCSqGSIb3DQEBBQUAMIGZMQswCQYD\n"
								+ "VQQGEwJQTDEbMBkGA1UECBMSWmFjaG9kbmlvcG9tb3Jza2llMQ8wDQYDVQQHEwZQ\n"
								+ "b2xhbmQxGzAZBgNVBAoTElJlZC1Ta3kgU3AuIHogby5vLjEeMBwGA1UEAxMVUmVk\n"
								+ "LVNreSBTcC4geiBvLm8uIENBMR8wHQYJKoZIhvcNAQkBFhBhZG1pbkByZWQtc2t5\n"
								+ "LnBsMB4XDTExMTIwOTEyMjIzN1oXDTIxMTIwNjEyMjIzN1owgZkxCzAJBgNVBAYT\n"
								+ "AlBMMRswGQYDVQQIExJaYWNob2RuaW9wb21vcnNraWUxDzANBgNVBAcTBlBvbGFu\n"
								+ "ZDEbMBkGA1UEChMSUmVkLVNreSBTcC4geiBvLm8uMR4wHAYDVQQDExVSZWQtU2t5\n"
								+ "IFNwLiB6IG8uby4gQ0ExHzAdBgkqhkiG9w0BCQEWEGFkbWluQHJlZC1za3kucGww\n"
								+ "gZ8wDQYJKoZIhvcNAQEBBQADgY0AMIGJAoGBAM5dXS6dcWPA4/AJbltxoDXCiCpa\n"
								+ "5burfZk8ziNOQfBwbaxMCo8N65R3g1+FEQ/1aKlbeZKT1dPM0KzTuBILvf1wIUrr\n"
								+ "s72iYISm/YtU7Wk/pr3n0yapHb2V4YmOMRaxefo0fU50Q/GR7LZWE+ZlH6lYWBia\n"
								+ "JTiTioN/5fFK3Fs3AgMBAAGjggEBMIH+MB0GA1UdDgQWBBRMGOVFjbIBIJnXPoFD\n"
								+ "S7+AWrX9TDCBzgYDVR0jBIHGMIHDgBRMGOVFjbIBIJnXPoFDS7+AWrX9TKGBn6SB\n"
								+ "nDCBmTELMAkGA1UEBhMCUEwxGzAZBgNVBAgTElphY2hvZG5pb3BvbW9yc2tpZTEP\n"
								+ "MA0GA1UEBxMGUG9sYW5kMRswGQYDVQQKExJSZWQtU2t5IFNwLiB6IG8uby4xHjAc\n"
								+ "BgNVBAMTFVJlZC1Ta3kgU3AuIHogby5vLiBDQTEfMB0GCSqGSIb3DQEJARYQYWRt\n"
								+ "aW5AcmVkLXNreS5wbIIJAJnOeIfMEyCmMAwGA1UdEwQFMAMBAf8wDQYJKoZIhvcN\n"
								+ "AQEFBQADgYEAGYVra0jFrYxoWnPWI7cq9zxRplzYTsbQwtyzVar7EoXRBtfskwVf\n"
								+ "8rCBge5SS9Sfx/DncdHVwDUlPGfe8/yP6xAPwyb8AolmFc4DFvFGCZiI+IbKVvLm\n"
								+ "Y3mcvdyQDHEsTwaIPgzIql2S3Bb/XCpM+DnZKfKIOoEQ34RLlKEt0ns=\n"
								+ "-----END CERTIFICATE-----";
						profile.username = sessionId;
						profile.password = hashedDeviceId;
						profile.serverAddress = ip;
						profile.serverPort = port;
						profile.countryCode = country;
						profile.useUdp = udp;
						profile.location.setLongitude(Double.parseDouble(lon));
						profile.location.setLatitude(Double.parseDouble(lat));
						profile.authenticationType = 3;
						profile.x509AuthType = 3;
						profile.verbosityLevel = "3";
						vpnManager.addProfile(profile);
					}
				}
				// Rebuilds the sorted list once, after all servers are processed.
				refreshProfileList();
				adapter.notifyDataSetChanged();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		if (url.equals("https://api.service.example/api/ip")) {
			updateLocationDisplay();
		}
	}

	@SuppressWarnings("unchecked")
	private void setupAdapter() {
		// Builds a new adapter on every call and attaches it, so any earlier adapter and its items
		// are dropped.
		adapter = new ServerAdapter(this, getActivity());
		refreshProfileList();
		setListAdapter(adapter);
	}

	private void refreshProfileList() {
		// With no adapter yet, setupAdapter creates one and calls back here, so the fill happens
		// on that second call.
		if (adapter == null) {
			setupAdapter();
			return;
		}
		Collection<VPNProfile> vpnProfiles = getVpnManager().profiles.values();
		// The TreeSet sorts by name and treats equal names as one element, so two profiles named
		// "Berlin" show as a single row.
		TreeSet<VPNProfile> treeSet = new TreeSet<VPNProfile>(new ServerNameComparator(this));
		treeSet.addAll(vpnProfiles);
		adapter.clear();
		adapter.addAll(treeSet);
	}

	/**
	 * The framework calls this only after setHasOptionsMenu(true), and onCreate passes false.
	 */
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(0, 1, 0, R.string.menu_add_profile).setIcon(android.R.drawable.ic_menu_add).setAlphabeticShortcut('a').setTitleCondensed(getActivity().getString(R.string.add)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(0, 2, 0, R.string.menu_import).setIcon(R.drawable.ic_menu_archive).setAlphabeticShortcut('i').setTitleCondensed(getActivity().getString(R.string.menu_import_short)).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		// Item 1 opens a name prompt whose OK button is handled by AddProfileClickListener. The
		// item counts as handled even when there is no activity.
		if (itemId == 1) {
			Activity activity = getActivity();

			if (activity != null) {
				EditText editText = new EditText(activity);
				editText.setSingleLine();
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(R.string.menu_add_profile);
				builder.setMessage(R.string.add_profile_name_prompt);
				builder.setView(editText);
				builder.setPositiveButton(android.R.string.ok, new AddProfileClickListener(this, editText));
				builder.setNegativeButton(android.R.string.cancel, null);
				builder.create().show();
				return true;
			}

			return true;
		}
		else if (itemId == 2) {
			// Item 2 opens FileSelect without the inline option; the chosen file comes back under
			// request code 43.
			Intent intent = new Intent(getActivity(), FileSelect.class);
			intent.putExtra("de.blinkt.openvpn.NO_INLINE_SELECTION", true);
			intent.putExtra("WINDOW_TILE", R.string.import_configuration_file);
			startActivityForResult(intent, 43);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@SuppressWarnings("unchecked")
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// result code 1: the edited profile was deleted
		if (resultCode == Activity.RESULT_FIRST_USER && adapter != null && selectedProfile != null) {
			adapter.remove(selectedProfile);
		}
		if (resultCode == Activity.RESULT_OK) {
			// On RESULT_OK, request 92 reloads the list after editing. Request 43 passes the
			// chosen path to ConfigConverter as a file URI under request 231, and request 231 adds
			// the imported profile, found by its UUID.
			if (requestCode == 92) {
				setupAdapter();
			} else if (requestCode == 43) {
				String path = data.getStringExtra("RESULT_PATH");
				Intent intent = new Intent(getActivity(), ConfigConverter.class);
				intent.setAction("de.blinkt.openvpn.IMPORT_PROFILE");
				intent.setData(new Uri.Builder().path(path).scheme("file").build());
				startActivityForResult(intent, 231);
			} else if (requestCode == 231) {
				adapter.add(ProfileManager.get(data.getStringExtra("de.blinkt.openvpn.profileUUID")));
			}
		}
	}

	@Override
	public final void updateState(String state, String message, int resId, ConnectionStatus status) {
		// Runs on the caller's thread, and only the message crosses over to statusHandler. arg1 is
		// 1 for LEVEL_CONNECTED and 0 for any other status.
		Message handlerMessage = this.statusHandler.obtainMessage();
		if (status.equals(ConnectionStatus.LEVEL_CONNECTED)) {
			handlerMessage.arg1 = 1;
		} else {
			handlerMessage.arg1 = 0;
		}
		statusHandler.sendMessage(handlerMessage);
	}
}
