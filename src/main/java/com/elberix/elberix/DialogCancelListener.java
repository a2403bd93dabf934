/*
 * Cancel listener for dialogs shown by the main activity; cancelling does nothing, and the stored
 * activity is never read.
 */
package com.elberix.elberix;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener {
	final MainActivity activity;

	DialogCancelListener(final MainActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public final void onCancel(final DialogInterface dialog) {
		// Do nothing
	}
}
