package com.elberix.elberix;

import android.app.Activity;
import android.content.DialogInterface;

final class DeleteProfileListener implements DialogInterface.OnClickListener {
	final VPNPreferences preferences;
	DeleteProfileListener(final VPNPreferences preferences) {
		this.preferences = preferences;
	}	
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which) {
		// Deletes the profile being edited, then closes the preferences screen.
		final VPNProfile profile = this.preferences.profile;
		final de.blinkt.openvpn.core.ProfileManager profileManager = de.blinkt.openvpn.core.ProfileManager.getInstance(this.preferences);
		final String uuid = profile.uuid.toString();
		// Remove the profile from the stored list and delete its file
		profileManager.profiles.remove(uuid);
		profileManager.saveProfileList(this.preferences);
		// The file name must match the uuid plus ".vp" form used to store the profile.
		this.preferences.deleteFile(uuid + ".vp");
		// Compared by reference, so only this very profile object is cleared.
		if (de.blinkt.openvpn.core.ProfileManager.connectedProfile == profile) {
			de.blinkt.openvpn.core.ProfileManager.connectedProfile = null;
		}
    	// RESULT_FIRST_USER, not RESULT_OK, so the caller can see a deletion.
    	this.preferences.setResult(Activity.RESULT_FIRST_USER);
        this.preferences.finish();
    }
}
