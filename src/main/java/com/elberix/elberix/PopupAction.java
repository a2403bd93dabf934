/*
 * Callback run when a PopupDialog's OK button confirms the popup.
 */
package com.elberix.elberix;

public interface PopupAction {
	void onConfirm();
}
