/*
 * Wires a popup's cancel button to cancel its dialog, so the confirm action never runs.
 */
package com.elberix.elberix;

import android.view.View;

final class PopupCancelListener implements View.OnClickListener {
	final PopupDialog dialog;
	PopupCancelListener(final PopupDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public final void onClick(View v) {
        this.dialog.cancel();
    }
}
