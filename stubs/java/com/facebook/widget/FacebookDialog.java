// Stand-in for the Facebook SDK 3's FacebookDialog (native share dialog): usable only when the
// Facebook app (com.facebook.katana) is installed, which by default it is not.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.UUID;

public class FacebookDialog {
	private final Activity activity;
	private final String link;

	FacebookDialog(Activity activity, String link) {
		this.activity = activity;
		this.link = link;
	}

	/**
	 * The features are ignored and any installed com.facebook.katana counts, while the SDK also
	 * checks that the installed app's version supports the features asked for.
	 */
	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		try {
			context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Opens the Facebook app's share screen; its result comes back through UiLifecycleHelper. */
	public PendingCall present() {
		PendingCall call = new PendingCall();
		activity.startActivityForResult(new Intent("com.facebook.platform.PLATFORM_ACTIVITY")
				.setPackage("com.facebook.katana")
				.putExtra("com.facebook.platform.protocol.CALL_ID", call.getCallId().toString())
				.putExtra("com.facebook.platform.extra.LINK", link), call.getRequestCode());
		return call;
	}

	public static boolean getNativeDialogDidComplete(Bundle result) {
		return result.getBoolean("com.facebook.platform.extra.DID_COMPLETE", false);
	}

	public static String getNativeDialogCompletionGesture(Bundle result) {
		return result.getString("com.facebook.platform.extra.COMPLETION_GESTURE");
	}

	public enum ShareDialogFeature {
		SHARE_DIALOG
	}

	public static class PendingCall {
		private final UUID callId = UUID.randomUUID();

		public UUID getCallId() {
			return callId;
		}

		public int getRequestCode() {
			return 0xface;
		}
	}

	public interface Callback {
		void onError(PendingCall pendingCall, Exception error, Bundle data);

		void onComplete(PendingCall pendingCall, Bundle data);
	}

	public static class ShareDialogBuilder {
		private final Activity activity;
		private String link;

		public ShareDialogBuilder(Activity activity) {
			this.activity = activity;
		}

		public ShareDialogBuilder setLink(String link) {
			this.link = link;
			return this;
		}

		public FacebookDialog build() {
			return new FacebookDialog(activity, link);
		}
	}
}
