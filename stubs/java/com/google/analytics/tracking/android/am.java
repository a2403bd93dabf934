// Stand-in for Google Analytics v3's usage counter (obfuscated name am): notes usage marks as log
// lines.
package com.google.analytics.tracking.android;

import android.util.Log;

public class am {
	private static final am instance = new am();

	public static am a() {
		return instance;
	}

	public void a(an usage) {
		Log.d("GAv3", "usage " + usage);
	}
}
