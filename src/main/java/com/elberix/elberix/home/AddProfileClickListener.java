/*
 * Handles the OK button of the add-profile dialog: it creates a profile for the typed name, saves
 * the profile list, adds the profile to the fragment's list and opens VPNPreferences for it.
 */
package com.elberix.elberix.home;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Toast;

import com.elberix.elberix.R;
import com.elberix.elberix.VPNPreferences;
import com.elberix.elberix.VPNProfile;

final class AddProfileClickListener implements DialogInterface.OnClickListener {
	final ServerListFragment fragment;
	final EditText nameField;

	AddProfileClickListener(ServerListFragment fragment, EditText nameField) {
		this.fragment = fragment;
		this.nameField = nameField;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		String nameFieldText = nameField.getText().toString();
		// A profile is created only when getProfileByName returns null. Otherwise the duplicate-name toast
		// shows.
		if (fragment.getVpnManager().getProfileByName(nameFieldText) == null) {
			VPNProfile profile = new VPNProfile(nameFieldText);
			fragment.getVpnManager().addProfile(profile);
			fragment.getVpnManager().saveProfileList(fragment.getActivity());
			fragment.adapter.add(profile);
			fragment.adapter.notifyDataSetChanged();
			// Remembered so that onActivityResult can remove this profile from the adapter if the
			// preferences screen returns RESULT_FIRST_USER.
			fragment.selectedProfile = profile;
			// The extra key is the package name plus ".profileUUID"; on RESULT_OK, request code 92
			// makes onActivityResult rebuild the adapter.
			fragment.startActivityForResult(new Intent(fragment.getActivity(), VPNPreferences.class).putExtra(fragment.getActivity().getPackageName() + ".profileUUID", profile.uuid.toString()), 92);
		} else {
			Toast.makeText(fragment.getActivity(), R.string.duplicate_profile_name, Toast.LENGTH_LONG).show();
		}
	}
}
