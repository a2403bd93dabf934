/*
 * Receives the outcome of a Facebook native share dialog and reports it through the main activity.
 * Errors go to its publish error display, and a completed dialog shows a cancelled or thank-you
 * message depending on the completion gesture.
 */
package com.elberix.elberix;

import android.os.Bundle;
import android.util.Log;

import com.facebook.widget.FacebookDialog;

final class NativeDialogCallback implements FacebookDialog.Callback {
	final MainActivity activity;
	
	NativeDialogCallback(final MainActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void onError(final FacebookDialog.PendingCall pendingCall, final Exception error, final Bundle data) {
        activity.showPublishOrFeedDialogError(error);
	}
	
	@Override
	public final void onComplete(final FacebookDialog.PendingCall pendingCall, final Bundle data) {
        Log.i("FB", data.toString());
        if (FacebookDialog.getNativeDialogDidComplete(data)) {  
            // Check the completion gesture to be sure the user didn't cancel
            String gesture = FacebookDialog.getNativeDialogCompletionGesture(data);
            // A dialog reported as not completed, or one with no gesture, shows no message at all.
            if (gesture != null) {
            	if (gesture.equals("cancel")) {
            		activity.showCancelledMessage();
            	}
            	else {
            		// The thank-you message receives the platform call ID from the result bundle,
            		// not a post ID.
            		activity.showThankYouMessage(data.getString("com.facebook.platform.protocol.CALL_ID"));
            	}
            }
        }
		
	}
}
