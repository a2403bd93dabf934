// Stand-in for Google Analytics v3's EasyTracker: the tracker p under its public name, one per
// application.
package com.google.analytics.tracking.android;

import android.content.Context;

import java.util.Map;

public class EasyTracker extends p {
	private static EasyTracker instance;
	private Context app;

	public static EasyTracker getInstance(Context context) {
		Context app = context.getApplicationContext();
		if (instance == null || instance.app != app) {
			instance = new EasyTracker();
			instance.app = app;
		}
		return instance;
	}

	public void send(Map<String, String> hit) {
		a(hit);
	}
}
