/*
 * Runs when the user confirms the share prompt. If the Facebook SDK reports that its native share
 * dialog can be presented, it opens that dialog with the app's store link. Otherwise it falls back
 * to a feed post through the activity. In both cases it then logs a "FacebookShare" / "tapOK"
 * analytics event.
 */
package com.elberix.elberix;


import com.facebook.Session;
import com.facebook.widget.FacebookDialog;

final class FacebookShareHandler implements PopupAction {
	
	final MainActivity activity;
	
	FacebookShareHandler(MainActivity activity2) {
		this.activity = activity2;
	}

	@Override
	public final void onConfirm() {
		MainActivity mainActivity = activity;
		
		if (FacebookDialog.canPresentShareDialog(
				mainActivity.getApplicationContext(),
				FacebookDialog.ShareDialogFeature.SHARE_DIALOG)) {
			FacebookDialog shareDialog = new FacebookDialog.ShareDialogBuilder(
					mainActivity).setLink(
							"https://play.google.com/store/apps/details?id=com.elberix.elberix")
							.build();
			mainActivity.uiHelper.trackPendingDialogCall(shareDialog
					.present());
		} else {
			Session session = Session.getActiveSession();
			// Without an open session no post is made here; the activity's pendingFeedPost flag is
			// set instead.
			if (session == null || !session.isOpened()) {
				mainActivity.pendingFeedPost = true;
			} else {
				mainActivity.postFeedStory();
			}
		}
		com.google.analytics.tracking.android.EasyTracker.getInstance(activity).send(
				com.google.analytics.tracking.android.MapBuilder.createEvent("FacebookShare",
				"tapOK", "", 0L).build());
	}

}
