// Stand-in for the Facebook SDK 3's WebDialog (feed dialog): an empty dialog; complete() is the
// web page's answer, and cancelling it reports FacebookOperationCanceledException.
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;

public class WebDialog extends Dialog {
	private final OnCompleteListener listener;

	WebDialog(Context context, OnCompleteListener listener) {
		super(context);
		this.listener = listener;
		setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				complete(null, new FacebookOperationCanceledException());
			}
		});
	}

	/** Answers as the feed page would: values (e.g. "post_id") or an error. */
	public void complete(Bundle values, FacebookException error) {
		if (listener != null) {
			listener.onComplete(values, error);
		}
	}

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class FeedDialogBuilder {
		private final Context context;
		private OnCompleteListener listener;

		/**
		 * The session and params are ignored, while the SDK's builder puts them into the feed page
		 * its dialog loads; this dialog shows nothing.
		 */
		public FeedDialogBuilder(Context context, Session session, Bundle params) {
			this.context = context;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, listener);
		}
	}
}
