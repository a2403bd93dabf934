/*
 * Exercises the Servers tab and the profile screens: the server list that follows registration,
 * the location bar, connecting from a row, adding, editing and removing profiles, importing config
 * files and picking certificate files. Profiles live in ProfileManager, which the screens share,
 * and stored reads a profile back after a save. Screens are opened with StartApp.start, and every
 * tap is followed by settle before any check.
 */
package com.elberix.elberix;

import static com.elberix.elberix.StartApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.widget.*;

import de.blinkt.openvpn.core.*;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;

/** Servers tab and the profile screens. */
@RunWith(RobolectricTestRunner.class)
public class ServersTest {
	/**
	 * Prefix of the extras that the profile screens read and return.
	 */
	static final String VPN = "de.blinkt.openvpn.";

	/** Trial on the start screen; the Servers tab. */
	static ListFragment servers(MainActivity main) throws Exception {
		click(top(), R.id.start_trial_button);
		// Page 1 of the pager holds the Servers list; the tag follows FragmentPagerAdapter's
		// naming.
		return (ListFragment) main.getFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
	}

	static void click(Activity activity, int id) throws Exception {
		activity.findViewById(id).performClick();
		settle();
	}

	static TextView view(Activity activity, int id) {
		return (TextView) activity.findViewById(id);
	}

	static File write(File file, String text) throws Exception {
		// Creates any missing folders first, since Files.write does not create them.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes());
		return file;
	}

	/** The profile as read back from its file. */
	static VPNProfile stored(MainActivity main, String uuid) throws Exception {
		setStatic(ProfileManager.class, "store", null);
		return ProfileManager.getInstance(main).profiles.get(uuid);
	}

	@Test
	public void registrationBringsSortedServerProfiles() throws Exception {
		MainActivity main = StartApp.launch();
		ListFragment list = servers(main);
		assertTrue(api.requests.indexOf("/api/registerhardware") < api.requests.indexOf("/api/servers"));
		ListAdapter rows = list.getListAdapter();
		String seen = "";
		for (int n = 0; n < rows.getCount(); n++) {
			VPNProfile p = (VPNProfile) rows.getItem(n);
			// Rows are gathered as name, port and protocol, so a single comparison checks both the
			// fields and the order.
			seen += p.name + " " + p.serverPort + (p.useUdp ? "/udp, " : "/tcp, ");
			// Each profile logs in with the session id as its user name.
			assertTrue(p.username.equals(BartApi.getInstance().sessionId));
			assertEquals("241b6b44e9d76c53acc1f8b64cc0a022", p.password); // md5 of the device id
		}
		// Rows come sorted by name.
		assertEquals("Amsterdam 1194/udp, Berlin 1194/udp, Frankfurt 443/tcp, London 443/tcp, New York 1194/udp, Vienna 1194/udp, ", seen);
		ImageView flag = (ImageView) list.getListView().getChildAt(0).findViewById(R.id.vpn_list_item_flag);
		// The first row, Amsterdam, shows the flag made from R.drawable.nl.
		assertEquals(R.drawable.nl, shadowOf(flag.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void locationBarShowsPlaceOrConnectedProfile() throws Exception {
		MainActivity main = StartApp.launch();
		TextView place = (TextView) servers(main).getView().findViewById(R.id.currentLocation);
		assertEquals("Germany (Berlin)", "" + place.getText()); // the stand-in's ip reply
		// Each case is a country, a city and the expected bar text: no country gives Unknown
		// location, a country alone is shown by itself, and a city is added in parentheses.
		for (String[] c : new String[][] {{"", "", "Unknown location"}, {"Austria", "", "Austria"}, {"Austria", "Graz", "Austria (Graz)"}}) {
			BartApi.getInstance().onReportResult(new JSONObject().put("ip", "10.0.0.9").put("country_name", c[0]).put("country_code", "")
					.put("city", c[1]).put("latitude", "").put("longitude", ""), "https://api.service.example/api/ip", "1");
			assertEquals(c[2], "" + place.getText());
		}
		// The text is blue while not connected.
		assertEquals(main.getColor(R.color.blue_text), place.getCurrentTextColor());
		BartApi.getInstance().expireTime = System.currentTimeMillis() + 86400000L;
		ProfileManager.connectedProfile = ProfileManager.getInstance(main).getProfileByName("Vienna");
		OpenVPN.updateState("CONNECTED", "", 0, ConnectionStatus.LEVEL_CONNECTED);
		settle();
		// While connected, the bar names the profile in green and the server achievement unlocks.
		assertEquals("Vienna", "" + place.getText());
		assertEquals(main.getColor(R.color.green_text), place.getCurrentTextColor());
		assertTrue(main.achievements.unlocked.contains(main.getString(R.string.achievement_server_at)));
		ProfileManager.connectedProfile = null;
		OpenVPN.updateState("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
		settle();
		// Once the connection ends, the bar shows the place from the ip reply again.
		assertEquals("Germany (Berlin)", "" + place.getText());
	}

	@Test
	public void tappingServerConnectsOrShowsSettingsWhenExpired() throws Exception {
		MainActivity main = StartApp.launch();
		ListFragment list = servers(main);
		for (int round = 0; round < 2; round++) {
			main.selectTab(1);
			settle();
			// Child 1 is Berlin, the second entry in the sorted list.
			list.getListView().getChildAt(1).findViewById(R.id.vpn_list_item_left).performClick();
			settle();
			if (round == 0) { // the stand-in's trial has no time left
				// With no time left, the tap opens Settings (tab 2) and connects nothing.
				assertEquals(2, main.getActionBar().getSelectedNavigationIndex());
				assertNull(ProfileManager.connectedProfile);
				// Set one day ahead, so the second round's tap connects.
				BartApi.getInstance().expireTime = System.currentTimeMillis() + 86400000L;
			}
		}
		// A tap with time left connects, returns to Home (tab 0) and leaves the row checked.
		assertEquals(0, main.getActionBar().getSelectedNavigationIndex());
		assertEquals("Berlin", ProfileManager.connectedProfile.name);
		assertTrue(((Checkable) list.getListView().getChildAt(1)).isChecked());
	}

	static void addProfile(ListFragment list, String name) throws Exception {
		list.onOptionsItemSelected(new RoboMenuItem(1)); // the menu is off: its item's code
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
	}

	@Test
	public void addProfileOpensPreferencesOrRefusesDuplicate() throws Exception {
		MainActivity main = StartApp.launch();
		ListFragment list = servers(main);
		addProfile(list, "Amsterdam");
		// A name already in the list is refused with a toast, and no profile is added.
		assertEquals(main.getString(R.string.duplicate_profile_name), ShadowToast.getTextOfLatestToast());
		assertEquals(6, ProfileManager.getInstance(main).profiles.size());
		addProfile(list, "Office");
		assertTrue(top() instanceof VPNPreferences);
		// A new name opens its preferences and passes the new profile's uuid under the
		// package-name extra.
		assertEquals(ProfileManager.getInstance(main).getProfileByName("Office").uuid.toString(), top().getIntent().getStringExtra(main.getPackageName() + ".profileUUID"));
		assertEquals(7, list.getListAdapter().getCount());
	}

	@Test
	public void preferencesSaveAndRemove() throws Exception {
		MainActivity main = StartApp.launch();
		servers(main);
		String uuid = ProfileManager.getInstance(main).getProfileByName("Amsterdam").uuid.toString();
		Intent edit = new Intent(main, VPNPreferences.class).putExtra(main.getPackageName() + ".profileUUID", uuid);
		Activity prefs = start(null, edit);
		assertEquals("nl-ams.vpn.example", "" + view(prefs, R.id.serverAddress).getText());
		view(prefs, R.id.serverAddress).setText("vpn.office.example");
		view(prefs, R.id.serverPort).setText("1195");
		((CheckBox) prefs.findViewById(R.id.useUdp)).setChecked(false);
		view(prefs, R.id.username).setText("me");
		view(prefs, R.id.password).setText("secret");
		click(prefs, R.id.save);
		assertEquals(Activity.RESULT_OK, shadowOf(prefs).getResultCode());
		// The result returns the uuid under the de.blinkt.openvpn. prefix, not under the
		// package-name key it came in with.
		assertEquals(uuid, shadowOf(prefs).getResultIntent().getStringExtra(VPN + "profileUUID"));
		VPNProfile p = stored(main, uuid);
		// Unticking useUdp stores false, and every edited field reaches the saved file.
		assertEquals("vpn.office.example 1195 false me secret", p.serverAddress + " " + p.serverPort + " " + p.useUdp + " " + p.username + " " + p.password);
		prefs = start(null, edit);
		click(prefs, R.id.remove);
		AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.remove_profile_question), "" + shadowOf(ask).getMessage());
		// Remove only asks a question; the screen stays open until the answer is confirmed.
		assertFalse(prefs.isFinishing());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		// Removal ends with result code 1, and the profile is gone from storage.
		assertEquals(1, shadowOf(prefs).getResultCode());
		assertNull(stored(main, uuid));
	}

	static Activity importFile(MainActivity main, File file) throws Exception {
		Activity imp = start(null, new Intent(main, ConfigConverter.class).setAction(VPN + "IMPORT_PROFILE").setData(Uri.fromFile(file)));
		settle();
		return imp;
	}

	@Test
	public void importReadsConfigOrRefusesWithoutRemote() throws Exception {
		MainActivity main = StartApp.launch();
		File dir = new File(main.getCacheDir(), "import");
		Activity imp = importFile(main, write(new File(dir, "office.ovpn"),
				"remote vpn.office.example 1195\nproto tcp\n<ca>\nCA-LINE-1\nCA-LINE-2\n</ca>\nauth-user-pass\nverb 4\n"));
		assertEquals(Activity.RESULT_OK, shadowOf(imp).getResultCode());
		VPNProfile p = stored(main, shadowOf(imp).getResultIntent().getStringExtra(VPN + "profileUUID"));
		// The name comes from the file name without its extension, proto tcp makes useUdp false,
		// and verb sets the verbosity.
		assertEquals("office vpn.office.example 1195 false 3 4",
				p.name + " " + p.serverAddress + " " + p.serverPort + " " + p.useUdp + " " + p.authenticationType + " " + p.verbosityLevel);
		// The inline CA block keeps its lines after the [[INLINE]] marker, joined by newlines with
		// no trailing one.
		assertEquals("[[INLINE]]CA-LINE-1\nCA-LINE-2", p.caCertificate);
		int count = ProfileManager.getInstance(main).profiles.size();
		imp = importFile(main, write(new File(dir, "empty.conf"), "proto udp\n"));
		// A config without a remote line cancels, shows a toast with its file name and adds no
		// profile.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(imp).getResultCode());
		assertEquals(main.getString(R.string.import_no_remote, "empty.conf"), ShadowToast.getTextOfLatestToast());
		assertEquals(count, ProfileManager.getInstance(main).profiles.size());
		// A pkcs12 key waits for the key chain's chooser; the alias chosen there ends the import.
		ConfigConverter conv = (ConfigConverter) importFile(main, write(new File(dir, "home.ovpn"), "remote home.example\npkcs12 home.p12\n"));
		assertFalse(conv.isFinishing());
		new KeyChainAliasHandler(conv).alias("home-key");
		assertEquals("home-key", stored(main, shadowOf(conv).getResultIntent().getStringExtra(VPN + "profileUUID")).alias);
	}

	static void tapFile(ListView files, int position) throws Exception {
		// Builds the row's view so that performItemClick gets a real view for that position.
		files.performItemClick(files.getAdapter().getView(position, null, files), position, position);
		settle();
	}

	@Test
	public void fileSelectReturnsPathOrInlineData() throws Exception {
		MainActivity main = StartApp.launch();
		File dir = new File(main.getCacheDir(), "certs");
		File ca = write(new File(dir, "ca.crt"), "x");
		new File(dir, "old").mkdirs();
		Intent pick = new Intent(main, FileSelect.class).putExtra("WINDOW_TILE", R.string.select_ca_certificate);
		Activity files = start(null, new Intent(pick).putExtra(VPN + "START_DATA", ca.getPath())
				.putExtra(VPN + "NO_INLINE_SELECTION", true));
		assertEquals(main.getString(R.string.select_ca_certificate), "" + files.getTitle());
		assertNull(files.findViewById(R.id.inlineFileData));
		ListView list = (ListView) files.findViewById(R.id.fileList);
		// Folders are listed with a trailing slash.
		assertEquals("old/", list.getAdapter().getItem(2));
		tapFile(list, 2);
		// Tapping a folder opens it and shows its path.
		assertEquals(new File(dir, "old").getPath(), "" + view(files, R.id.folderPath).getText());
		tapFile(list, 0);
		tapFile(list, 1);
		// The picker ends with the chosen file's path as RESULT_PATH.
		assertEquals(Activity.RESULT_OK, shadowOf(files).getResultCode());
		assertEquals(ca.getPath(), shadowOf(files).getResultIntent().getStringExtra("RESULT_PATH"));
		// Start data carrying the [[INLINE]] marker opens the inline editor, which shows the text
		// without the marker.
		files = start(null, new Intent(pick).putExtra(VPN + "START_DATA", "[[INLINE]]old-ca"));
		EditText inline = (EditText) files.findViewById(R.id.inlineFileData);
		assertEquals("old-ca", "" + inline.getText());
		inline.setText("new-ca");
		assertTrue(shadowOf(files).clickMenuItem(0)); // the inline editor's "Use inline data"
		settle();
		// Using inline data returns the edited text with the marker added back.
		assertEquals("[[INLINE]]new-ca", shadowOf(files).getResultIntent().getStringExtra("RESULT_PATH"));
	}
}
