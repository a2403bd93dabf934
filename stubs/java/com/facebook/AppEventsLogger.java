// Stand-in for the Facebook SDK 3's AppEventsLogger (no Facebook app here): notes the activation
// as a log line.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
	public static void activateApp(Context context, String applicationId) {
		Log.i("Facebook", "activateApp " + applicationId);
	}
}
