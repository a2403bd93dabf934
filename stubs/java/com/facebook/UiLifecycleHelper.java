// Stand-in for the Facebook SDK 3's UiLifecycleHelper: hands the result of the tracked dialog
// call to the FacebookDialog.Callback (no session ever changes here).
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
	private FacebookDialog.PendingCall pending;

	/**
	 * The arguments are ignored and the lifecycle calls below are empty, while the SDK's helper
	 * tracks the session and saves the pending call.
	 */
	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void trackPendingDialogCall(FacebookDialog.PendingCall call) {
		pending = call;
	}

	/** Results for other request codes are left alone. */
	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback) {
		FacebookDialog.PendingCall call = pending;
		if (call == null || requestCode != call.getRequestCode()) {
			return;
		}
		pending = null;
		Bundle extras = data == null || data.getExtras() == null ? new Bundle() : data.getExtras();
		String error = extras.getString("com.facebook.platform.status.ERROR_TYPE");
		if (error != null) {
			callback.onError(call, new FacebookException(
					extras.getString("com.facebook.platform.status.ERROR_DESCRIPTION", error)), extras);
		} else {
			callback.onComplete(call, extras);
		}
	}
}
