package com.elberix.elberix;

import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.widget.WebDialog;

final class FeedDialogListener implements WebDialog.OnCompleteListener {
	final MainActivity activity;

	FeedDialogListener(final MainActivity activity) {
		super();
		this.activity = activity;
	}
	
	/**
	 * Only a successful post dismisses the feed dialog; cancel and error paths leave it open.
	 */
	@Override
	public final void onComplete(final Bundle values, final FacebookException error) {
    	if (error == null) {
    		// When the story is posted, pass on the post ID.
    		final String postId = values.getString("post_id");
    		if (postId != null) {
    			activity.showThankYouMessage(postId);
    			activity.feedDialog.dismiss();
    		}
    		else {
    			// No post ID: treated as cancelled
    			activity.showCancelledMessage();
    		}
    	}
    	else if (error instanceof FacebookOperationCanceledException) {
    		// User clicked the Cancel button
    		activity.showCancelledMessage();
    	} else {
    		activity.showPublishOrFeedDialogError(error);
    	}

	}
}
