// Stand-in for Google Analytics v3's EasyTracker, the app's one tracker: records hits as log lines
// and keeps them in hits; nothing is sent.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EasyTracker {
	private static EasyTracker instance;
	private Context app;
	/** Every hit sent, in order, with the fields set on the tracker. */
	public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
	private final Map<String, String> fields = new HashMap<String, String>();

	public static EasyTracker getInstance(Context context) {
		Context app = context.getApplicationContext();
		// A different application context gets a fresh tracker without hits or fields, while the
		// library keeps a single instance.
		if (instance == null || instance.app != app) {
			instance = new EasyTracker();
			instance.app = app;
		}
		return instance;
	}

	/** Activity start and stop: no hits are held back here, so nothing to do. */
	public void activityStart(Activity activity) {
	}

	public void activityStop() {
	}

	public void set(String key, String value) {
		fields.put(key, value);
	}

	public void send(Map<String, String> hit) {
		Map<String, String> sent = new HashMap<String, String>(fields);
		sent.putAll(hit);
		hits.add(sent);
		Log.i("GAv3", "hit " + sent);
	}
}
