/*
 * Drives BartApi through registration, the ip lookup, licence status and log upload against the
 * server at StartApp.api. It checks the fields each reply sets and the shared preferences written
 * from them. Replies are captured by a listener that bartApi adds, so every call must be followed
 * by StartApp.settle before any assertion. The error test points BartApi at other addresses
 * through the elberix.api.url system property and always restores it afterwards.
 */
package com.elberix.elberix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import de.blinkt.openvpn.core.OpenVPN;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** BartApi against the API stand-in: the replies it acts on and the errors it gets through. */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {

	static final String API = "https://api.service.example/api/";
	/** What reached BartApi's listeners: "URL reply", in order. */
	final List<String> replies = new ArrayList<>();

	/** BartApi set up as MainActivity does it, without the screens, its replies recorded. */
	BartApi bartApi() throws Exception {
		StartApp.prepare();
		BartApi bart = BartApi.getInstance();
		bart.context = RuntimeEnvironment.getApplication();
		bart.prefs = PreferenceManager.getDefaultSharedPreferences(bart.context);
		// The listener records the URL and the reply text as one string, so each assertion can
		// match the prefix and the JSON content together.
		bart.addListener((json, url, status) -> replies.add(url + " " + json));
		return bart;
	}

	// The registration reply fills the session and device fields; the server list follows it.
	@Test
	public void registrationThenServerList() throws Exception {
		StartApp.prepare();
		// Cleared so that the indexOf order check below sees only requests made by this launch.
		StartApp.api.requests.clear();
		MainActivity main = StartApp.launch();
		BartApi bart = BartApi.getInstance();
		List<String> paths = StartApp.api.requests;
		// Registration must come before the server list; indexOf returns -1 for a missing path, so
		// the first clause makes sure registration happened at all.
		assertTrue(paths.toString(), paths.indexOf("/api/registerhardware") >= 0
				&& paths.indexOf("/api/registerhardware") < paths.indexOf("/api/servers"));
		assertTrue(bart.sessionId, bart.sessionId != null && bart.sessionId.matches("[0-9a-f-]{36}"));
		// MD5 of the device id as 32 lowercase hex digits: BigInteger with signum 1 keeps the
		// value positive, and %032x keeps any leading zeros.
		String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest("host-device-1".getBytes("UTF-8"))));
		assertEquals(md5, bart.hashedDeviceId);
		assertTrue(bart.trial);
		assertTrue(main.preferences.getBoolean("API_IS_TRIAL_TAG", false));
		assertEquals("", main.preferences.getString("API_SERIAL_TAG", null));
		// The servers came for that session: each profile carries it.
		assertFalse(ProfileManager.getInstance(main).profiles.isEmpty());
		for (VPNProfile profile : ProfileManager.getInstance(main).profiles.values()) {
			assertEquals(bart.sessionId, profile.username);
			assertEquals(md5, profile.password);
		}
	}

	// The ip reply (for this machine, 127.0.0.1) fills the location fields.
	@Test
	public void ipReplyThenLocation() throws Exception {
		BartApi bart = bartApi().fetchIp();
		StartApp.settle();
		assertEquals(1, replies.size());
		assertTrue(replies.get(0), replies.get(0).startsWith(API + "ip {") && replies.get(0).contains("\"ip\":\"127.0.0.1\""));
		assertEquals("Germany", bart.countryName);
		assertEquals("Berlin", bart.city);
		assertEquals(52.52, bart.location.getLatitude(), 1e-6);
		assertEquals(13.405, bart.location.getLongitude(), 1e-6);
	}

	// The licence server refuses: a status reply ends the time left and the activation.
	@Test
	public void statusReplyThenExpiredAndNotActivated() throws Exception {
		BartApi bart = bartApi().registerHardware();
		StartApp.settle();
		bart.activated = true;
		bart.currentLicense = 3;
		// One day ahead, so the status reply has to end time that would otherwise still be left.
		bart.expireTime = System.currentTimeMillis() + 86400000L;
		bart.getStatus();
		StartApp.settle();
		// Index 1, because the registration reply is recorded first.
		assertTrue(replies.toString(), replies.get(1).startsWith(API + "status {"));
		assertFalse(bart.activated);
		assertEquals(0, bart.currentLicense);
		assertTrue(bart.getRemainingTime() <= 0);
		assertEquals(bart.expireTime, bart.prefs.getLong("API_EXPIRE_TAG", 0));
		assertEquals(0, bart.prefs.getInt("API_CURRENT_LICENSE_TAG", -1));
		assertFalse(bart.prefs.getBoolean("API_ACTIVATED_TAG", true));
		assertFalse(bart.prefs.getBoolean("API_CACHE_CLEAN_TAG", true));
	}

	// Send logs: the VPN log goes up as a report; the case id comes back to the listener.
	@Test
	public void clientLogThenCaseId() throws Exception {
		BartApi bart = bartApi();
		bart.sessionId = "s-1";
		OpenVPN.logInfo("Initialization Sequence Completed");
		bart.clientLog();
		StartApp.settle();
		assertEquals(1, replies.size());
		// The reply text follows the URL and a space; cutting off that prefix leaves the JSON that
		// holds case_id.
		String caseId = new JSONObject(replies.get(0).substring((API + "clientlog ").length())).optString("case_id");
		assertFalse(replies.get(0), caseId.isEmpty());
		assertTrue(replies.get(0).startsWith(API + "clientlog {"));
		List<String> reports = StartApp.api.reports;
		assertTrue(reports.toString(), reports.get(reports.size() - 1).contains("Initialization Sequence Completed"));
		// No file ending in .tmp may remain in the cache directory once the log has been sent.
		assertEquals(0, bart.context.getCacheDir().listFiles((dir, name) -> name.endsWith(".tmp")).length);
	}

	// The errors the code handles: no server, a non-200 reply or no report file gives "{}"; a
	// missing field keeps the old value (location) or reads as none (licence).
	@Test
	public void errorPaths() throws Exception {
		BartApi bart = bartApi();
		bart.location.setLatitude(1.5);
		bart.location.setLongitude(2.5);
		int closed;
		// Binding port 0 takes a free port, and closing it at once leaves nothing listening there,
		// so fetchIp's connection is refused.
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed = socket.getLocalPort();
		}
		try {
			System.setProperty("elberix.api.url", "http://127.0.0.1:" + closed);
			bart.fetchIp();
			StartApp.settle();
			// A path the server does not serve, which gives a non-200 reply.
			System.setProperty("elberix.api.url", StartApp.api.url() + "/missing");
			bart.clientLog();
			StartApp.settle();
			// No room for the report's file: the cache is a plain file.
			File cache = bart.context.getCacheDir();
			// File.delete removes only an empty directory, so the cache is emptied first.
			for (File file : cache.listFiles()) {
				file.delete();
			}
			assertTrue(cache.delete() && cache.createNewFile());
			bart.clientLog();
			StartApp.settle();
		} finally {
			// Restored even when an assertion fails, because the property outlives this test and
			// would redirect every later call.
			System.setProperty("elberix.api.url", StartApp.api.url());
		}
		// All three failures still reach the listener in call order, each with an empty JSON
		// object.
		assertEquals("[" + API + "ip {}, " + API + "clientlog {}, " + API + "clientlog {}]", replies.toString());
		assertEquals(1.5, bart.location.getLatitude(), 0);
		assertEquals(2.5, bart.location.getLongitude(), 0);

		// Lenient JSON with a latitude but no longitude leaves both coordinates unchanged.
		bart.onReportResult(new JSONObject("{ip: '10.0.0.1', country_name: 'France', country_code: 'FR', city: 'Paris', latitude: '48.85'}"), API + "ip", "200");
		assertEquals(1.5, bart.location.getLatitude(), 0);
		assertEquals(2.5, bart.location.getLongitude(), 0);

		// Formatted one day ahead, in the pattern that the status reply's expire field is read in.
		String future = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis() + 86400000L);
		bart.onReportResult(new JSONObject().put("expire", future).put("current_license", 3), API + "status", "200");
		assertTrue(bart.activated);
		// Without current_license the licence reads as 0 and activation ends, but the future
		// expiry still leaves time remaining.
		bart.onReportResult(new JSONObject().put("expire", future), API + "status", "200");
		assertEquals(0, bart.currentLicense);
		assertFalse(bart.activated);
		assertTrue(bart.getRemainingTime() > 0);
	}
}
