/*
 * A single shared client builds small JSON bodies from its session state and posts them on the
 * thread-pool executor through PostRequestTask, or ReportSenderTask for the client log. Replies
 * come back through onReportResult, which picks a branch by exact request URL. Each branch updates
 * the shared session, licence, product and location fields, writes some of them to prefs when
 * prefs is set, and then passes the reply to every registered ApiListener. Call order matters:
 * context must be set before registerHardware, and the register-hardware reply must arrive before
 * any session-bound request is sent, because sessionId comes only from that reply.
 */
package com.elberix.elberix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BartApi implements ReportCallback {

	/**
	 * Created lazily by getInstance; every caller and every response callback reads and mutates
	 * this one object.
	 */
	static BartApi instance;
	 
	/**
	 * Set only by the register-hardware reply. While it is null, JSONObject.put removes the key,
	 * so the has-checks below skip session-bound requests.
	 */
	public String sessionId;
	/**
	 * Lowercase 32-character hex MD5 of deviceId, computed when the register-hardware reply
	 * arrives.
	 */
	public String hashedDeviceId;
	
	private String deviceId;
	
	/**
	 * Needed by registerHardware and clientLog; getAppVersion tolerates it being null and falls
	 * back to the default version.
	 */
	Context context = null;
	
	/**
	 * Coordinates are overwritten in place from the ip reply, and only when both values are
	 * non-empty.
	 */
	public Location location = new Location(LocationManager.NETWORK_PROVIDER);
	public String countryName = "";
	private String countryCode = "transparent";
	public String city = "";
	private String ip = "192.168.1.1";
	private String localIp = "192.168.1.1";
	
	public boolean trial = true;
	/**
	 * Epoch millis. It starts at construction time, so getRemainingTime is near zero until a
	 * status reply arrives.
	 */
	long expireTime = System.currentTimeMillis();
	/**
	 * Zero means no licence; activated also needs a nonzero value here.
	 */
	int currentLicense = 0;
	
	String paymentCode = "";
	
	public boolean activated = false;
	/**
	 * Set to false and persisted after every stored status reply.
	 */
	boolean cacheCleaned = true;
	
	/**
	 * Optional; when null, replies update only the in-memory fields.
	 */
	SharedPreferences prefs = null;

	/**
	 * Replaced on every products reply; BuyPurchaseListener reads prices by SKU.
	 */
	List<String> productIds = new ArrayList<String>();
	/**
	 * Never cleared, so prices from earlier product replies remain until the same product id is
	 * seen again.
	 */
	HashMap<String, Double> prices = new HashMap<String, Double>();
	
	private Set<ApiListener> listeners = new HashSet<ApiListener>();

	public final void addListener(ApiListener listener) {
		// Registration is idempotent: adding the same listener twice keeps one entry.
		if (!listeners.contains(listener))
			listeners.add(listener);
	}

	public final void removeListener(ApiListener listener) {
		listeners.remove(listener);
	}
	
	private BartApi() {
		
	}
	 
	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public static synchronized BartApi getInstance() {
		if (instance == null)
			instance = new BartApi();
	    
		return instance;
	}
	 
	/**
	 * Hashes the UTF-8 bytes and hex-encodes each byte masked to 0..255, padding values below 0x10
	 * with a zero. For example, 0x0A becomes "0a" and -1 becomes "ff", so the result is always 32
	 * characters.
	 */
	private static String md5(final String s) {
	    final String MD5 = "MD5";
	    try {
	        // Create MD5 Hash
	        MessageDigest digest = java.security.MessageDigest
	            .getInstance(MD5);
	        digest.update(s.getBytes("UTF-8"));
	        byte messageDigest[] = digest.digest();
	         
	        // Create Hex String
	        StringBuilder hexString = new StringBuilder(messageDigest.length * 2);
	        for (byte aMessageDigest : messageDigest) {
	            int itm = 0xFF & aMessageDigest;
	            if (itm < 0x10) hexString.append('0');
	            hexString.append(Integer.toHexString(itm));
	        }
	        return hexString.toString();
	    } catch (NoSuchAlgorithmException e) {
	        throw new RuntimeException("Huh, MD5 should be supported?", e);
	    } catch (UnsupportedEncodingException e) {
	        throw new RuntimeException("Huh, UTF-8 should be supported?", e);
	    }
	}

	/**
	 * Returns the package versionName, or "0.0.1" when the lookup throws, context is null, or the
	 * name is null or "null".
	 */
	private String getAppVersion() {
		String version = "0.0.1";
		 
		try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		    
		} catch (NullPointerException e) {
		    
		}
		
		if (version == null || version.equals("null"))
			version = "0.0.1";
		
		return version;
	}
	
	private void sendRequest(String url, JSONObject json) {
		Log.i("BartApi Call", url);
		
		// Arguments are passed as url, body, version, and this object is handed to the task as its
		// ReportCallback.
		new PostRequestTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, json.toString(), getAppVersion());
	}
	
	/**
	 * Requires a session; its reply triggers getStatus in onReportResult so the licence state
	 * refreshes after a serial is entered.
	 */
	public final BartApi enterSerial(String serial) {
		JSONObject json = new JSONObject();

		try {
			json.put("session_id", sessionId);
			json.put("serial_code", serial);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// A null sessionId or serial removes its key on put, so the request is silently skipped.
		if (json.has("session_id") && json.has("serial_code")) {
			sendRequest("https://api.service.example/api/enterserial", json);
		}
		
		return instance;
	}
	
	/**
	 * Must run first, because its reply supplies sessionId. It prefers the telephony device id and
	 * uses ANDROID_ID when that is null.
	 */
	public final BartApi registerHardware() {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		
		if (telephonyManager.getDeviceId() != null) {
			deviceId = telephonyManager.getDeviceId();
		} else {
			deviceId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID); 
	    }
		
		JSONObject json = new JSONObject();

		try {
			json.put("key", deviceId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (json.has("key")) {
			sendRequest("https://api.service.example/api/registerhardware", json);
		}
		
		return instance;
	}
	
	/**
	 * Only session, package, order id and token are required; a null googleOrderId or purchaseTime
	 * is simply left out of the body.
	 */
	public final BartApi reportGooglePurchase(String packageName, String orderId, String token, String googleOrderId, String purchaseTime) {
		JSONObject json = new JSONObject();

		try {
			json.put("session_id", sessionId);
			json.put("package_name", packageName);
			json.put("order_id", orderId);
			json.put("token", token);
			
			json.put("google_order_id", googleOrderId);
			json.put("purchase_time", purchaseTime);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (json.has("session_id") && json.has("package_name") && json.has("order_id") && json.has("token")) {
			sendRequest("https://api.service.example/api/googlepurchase", json);
		}
		
		return instance;
	}
	
	public final BartApi facebookShare(String callId) {
		JSONObject json = new JSONObject();

		try {
			json.put("session_id", sessionId);
			json.put("call_id", callId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (json.has("session_id") && json.has("call_id")) {
			sendRequest("https://api.service.example/api/facebookshare", json);
		}
		
		return instance;
	}
	
	/**
	 * Unlike the other calls, this has no session guard: it sends even when sessionId is null, in
	 * which case the body is "{}".
	 */
	public final BartApi clientLog() {
		JSONObject json = new JSONObject();

		try {
			json.put("session_id", sessionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Log.i("BartApi Call", "https://api.service.example/api/clientlog");
		
		new ReportSenderTask(this, context).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "https://api.service.example/api/clientlog", json.toString(), getAppVersion());
		
		return instance;
	}
	
	/**
	 * Sent only once a session exists; onReportResult has no branch for this URL, so only
	 * listeners see the reply.
	 */
	public final BartApi getServers() {
		JSONObject json = new JSONObject();

		try {
			json.put("session_id", sessionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (json.has("session_id")) {
			sendRequest("https://api.service.example/api/servers", json);
		}
		
		return instance;
	}
	
	public final BartApi getGoogleProducts() {
		JSONObject json = new JSONObject();

		try {
			json.put("session_id", sessionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (json.has("session_id")) {
			sendRequest("https://api.service.example/api/googleproducts", json);
		}
		
		return instance;
	}
	
	@SuppressLint("DefaultLocale")
	public final BartApi fetchIp() {
		localIp = "192.168.1.1";
		
		try {
		    for (NetworkInterface en : Collections.list(NetworkInterface.getNetworkInterfaces())) {
		        for (InetAddress enumIpAddr : Collections.list(en.getInetAddresses())) {
		            if (!enumIpAddr.isLoopbackAddress()) {
		                localIp = enumIpAddr.getHostAddress().toUpperCase();
		            }
		        }
		    }
		} catch (Exception ex) {
		    
		}
		
		
		JSONObject json = new JSONObject();

		try {
			json.put("ip", localIp);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (json.has("ip")) {
			sendRequest("https://api.service.example/api/ip", json);
		}
		
		return instance;
	}
	
	/**
	 * Its reply sets expireTime, currentLicense and activated, and persists them.
	 */
	public final BartApi getStatus() {
		JSONObject json = new JSONObject();

		try {
			json.put("session_id", sessionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		if (json.has("session_id")) {
			sendRequest("https://api.service.example/api/status", json);
		}
		
		return instance;
	}

	public final long getRemainingTime() {
		// Negative once the licence has expired; for example, expireTime 60000 ms ahead returns
		// 60000.
		return expireTime - System.currentTimeMillis();
	}
	
	/**
	 * A missing "products" array throws and leaves the lists unchanged. Entries without product_id
	 * are skipped, and an entry without price keeps any earlier price for that id.
	 */
	private void parseProducts(JSONObject response) {
		JSONArray data;
		try {
			data = response.getJSONArray("products");
			if (data != null) {
				productIds.clear();
				for (int i = 0; i < data.length(); i++) {
					JSONObject c = data.getJSONObject(i);
						if (c.has("product_id")) {
							productIds.add(c.getString("product_id"));
							if (c.has("price")) {
								prices.put(c.getString("product_id"), Double.valueOf(c.getString("price")));
							}
						}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public final void onReportResult(JSONObject response, String requestUrl, String appVersion) {
		Log.i("BartApi Response", requestUrl + " (" + appVersion + ")");
		
		if (requestUrl.equals("https://api.service.example/api/registerhardware")) {
			try {
				// If session_id is missing, the exception skips trial, hash and payment code, but
				// the prefs writes below still store the old values.
				sessionId = response.getString("session_id");
				trial = (response.getInt("trial") == 1);
				hashedDeviceId = md5(deviceId);
				
				if (response.has("payment_code")) {
					paymentCode = response.getString("payment_code");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			if (prefs != null) {
				// Each value is stored in a separate editor commit.
				prefs.edit().putBoolean("API_IS_TRIAL_TAG", trial).commit();
				prefs.edit().putString("API_SERIAL_TAG", paymentCode).commit();
			}
		} else if (requestUrl.equals("https://api.service.example/api/ip")) {
			try {
				// getString throws on a missing key, so a reply lacking one field leaves that
				// field and every later field unchanged.
				if (!response.getString("longitude").isEmpty() && !response.getString("latitude").isEmpty()) {
					location.setLongitude(Double.valueOf(response.getString("longitude")));
					location.setLatitude(Double.valueOf(response.getString("latitude")));
				}
	
				if (!response.getString("ip").isEmpty()) {
					ip = response.getString("ip");
				} else {
					// An empty string from the server resets the field to its default rather than
					// keeping the old value.
					ip = "192.168.1.1";
				}
				
				if (!response.getString("country_name").isEmpty()) {
					countryName = response.getString("country_name");
				} else {
					countryName = "";
				}
				
				if (!response.getString("country_code").isEmpty()) {
					countryCode = response.getString("country_code");
				} else {
					countryCode = "";
				}
				
				if (!response.getString("city").isEmpty()) {
					city = response.getString("city");
				} else {
					city = "";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (requestUrl.equals("https://api.service.example/api/googleproducts")) {
			parseProducts(response);
		} else if (requestUrl.equals("https://api.service.example/api/status")) {
			try {
				// The expire string is parsed in the device's default time zone.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
							
				// Reset to now before parsing, so an unparsable date leaves zero remaining time
				// and activated false.
				expireTime = System.currentTimeMillis();
				try {
					expireTime = dateFormat.parse(response.getString("expire")).getTime();
				} catch (ParseException e) {
					e.printStackTrace();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			try {
				currentLicense = response.getInt("current_license");
			} catch (JSONException e) {
				currentLicense = 0;
			}
						
			// For example, licence 2 with expiry one hour ahead gives true; licence 0 gives false
			// whatever the expiry.
			activated = (currentLicense != 0 && expireTime - System.currentTimeMillis() > 0);
			
			if (prefs != null) {
				prefs.edit().putInt("API_CURRENT_LICENSE_TAG", currentLicense).commit();
				prefs.edit().putLong("API_EXPIRE_TAG", expireTime).commit();
				prefs.edit().putBoolean("API_ACTIVATED_TAG", activated).commit();
				
				cacheCleaned = false;
				prefs.edit().putBoolean("API_CACHE_CLEAN_TAG", cacheCleaned).commit();
			}
		} else if (requestUrl.equals("https://api.service.example/api/facebookshare") || requestUrl.equals("https://api.service.example/api/enterserial")) {
			// Serial entry and sharing can change the licence, so the status is fetched again.
			getStatus();
		}
		
		// Every reply, including ones with unrecognised URLs, reaches all non-null listeners, in
		// HashSet order.
		for (ApiListener listener : listeners) {
			if (listener != null) {
				listener.onResponse(response, requestUrl, appVersion);
			}
		}
	}

}
