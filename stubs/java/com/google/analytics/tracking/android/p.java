// Stand-in for Google Analytics v3's tracker (obfuscated name p; EasyTracker is the same tracker):
// records hits as log lines and keeps them in hits.
package com.google.analytics.tracking.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class p {
	/** Every hit sent, in order, with the fields set on the tracker. */
	public final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();
	private final Map<String, String> fields = new HashMap<String, String>();

	/** The app's one tracker. Activity start, p.a(context).a(activity), is this same call. */
	public static p a(Context context) {
		return EasyTracker.getInstance(context);
	}

	/** Activity stop: no hits are held back here, so nothing to do. */
	public void a() {
	}

	public void a(String key, String value) {
		fields.put(key, value);
	}

	public void a(Map<String, String> hit) {
		Map<String, String> sent = new HashMap<String, String>(fields);
		sent.putAll(hit);
		hits.add(sent);
		Log.i("GAv3", "hit " + sent);
	}
}
