// Stand-in for Google Analytics v3's MapBuilder: collects a hit's fields.
package com.google.analytics.tracking.android;

import java.util.HashMap;
import java.util.Map;

public class MapBuilder {
	private final Map<String, String> fields = new HashMap<String, String>();

	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder().set("&t", "event").set("&ec", category).set("&ea", action).set("&el", label)
				.set("&ev", value == null ? null : value.toString());
	}

	public static MapBuilder createException(String description, boolean fatal) {
		return new MapBuilder().set("&t", "exception").set("&exd", description).set("&exf", fatal ? "1" : "0");
	}

	/** An app (screen) view; the screen name is the tracker's "&cd". */
	public static MapBuilder createAppView() {
		return new MapBuilder().set("&t", "appview");
	}

	public MapBuilder set(String key, String value) {
		fields.put(key, value);
		return this;
	}

	public Map<String, String> build() {
		return new HashMap<String, String>(fields);
	}
}
