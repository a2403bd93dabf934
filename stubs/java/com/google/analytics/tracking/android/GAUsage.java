// Stand-in for Google Analytics v3's usage counter: notes usage marks as log lines.
package com.google.analytics.tracking.android;

import android.util.Log;

public class GAUsage {
	private static final GAUsage instance = new GAUsage();

	public static GAUsage getInstance() {
		return instance;
	}

	public void setUsage(Field field) {
		Log.d("GAv3", "usage " + field);
	}

	/** The usage marks the app sets. */
	public enum Field {
		CONSTRUCT_TRANSACTION, CONSTRUCT_ITEM
	}
}
