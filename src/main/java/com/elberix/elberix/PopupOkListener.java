/*
 * Wires a popup's OK button to its confirm method, which runs the popup action and then dismisses.
 */
package com.elberix.elberix;

import android.view.View;

final class PopupOkListener implements View.OnClickListener {
	final PopupDialog dialog;
	PopupOkListener(final PopupDialog dialog) {
		this.dialog = dialog;
	}
	
	@Override
	public final void onClick(View v) {
        this.dialog.confirm();
    }
}
