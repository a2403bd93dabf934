// Stand-in for Google Analytics v3's hit builder (obfuscated name au; MapBuilder is the same
// builder): collects a hit's fields.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class au {
	private final Map<String, String> fields = new HashMap<String, String>();

	public static au a(String category, String action, String label, Long value) {
		return new au().event(category, action, label, value);
	}

	public static au a(String description, boolean fatal) {
		return new au().a("&t", "exception").a("&exd", description).a("&exf", fatal ? "1" : "0");
	}

	/** An app (screen) view; the screen name is the tracker's "&cd". */
	public static au b() {
		return new au().a("&t", "appview");
	}

	au event(String category, String action, String label, Long value) {
		return a("&t", "event").a("&ec", category).a("&ea", action).a("&el", label)
				.a("&ev", value == null ? null : value.toString());
	}

	public au a(String key, String value) {
		fields.put(key, value);
		return this;
	}

	public Map<String, String> a() {
		return new HashMap<String, String>(fields);
	}
}
