/*
 * Edits one stored profile's server, port, protocol, login and CA certificate. onCreate copies the
 * fields into the form, and only Save copies them back, so leaving any other way keeps the profile
 * unchanged. The CA choice waits in caCertificate until Save and is updated from FileSelect's
 * result. The remove path only opens a confirmation dialog.
 */
package com.elberix.elberix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import de.blinkt.openvpn.core.ProfileManager;

/**
 * Edits the profile whose uuid comes in extra "<package>.profileUUID". Save stores it and returns
 * the uuid; Remove asks first, then DeleteProfileListener deletes it (result code 1).
 */
public class VPNPreferences extends Activity implements View.OnClickListener {
	VPNProfile profile;
	/**
	 * The pending CA choice is a file path, "[[INLINE]]" followed by the data, or null. It reaches
	 * the profile only on Save.
	 */
	private String caCertificate;
	private EditText serverAddress;
	private EditText serverPort;
	private CheckBox useUdp;
	private EditText username;
	private EditText password;
	private Button caButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vpn_preferences);
		// The key is the package name followed by ".profileUUID", and its value is looked up in
		// the store's profile map.
		profile = ProfileManager.getInstance(this).profiles.get(getIntent().getStringExtra(getPackageName() + ".profileUUID"));
		setTitle(profile.name);
		serverAddress = (EditText) findViewById(R.id.serverAddress);
		serverPort = (EditText) findViewById(R.id.serverPort);
		useUdp = (CheckBox) findViewById(R.id.useUdp);
		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		caButton = (Button) findViewById(R.id.caCertificate);
		serverAddress.setText(profile.serverAddress);
		serverPort.setText(profile.serverPort);
		useUdp.setChecked(profile.useUdp);
		username.setText(profile.username);
		password.setText(profile.password);
		showCaCertificate(profile.caCertificate);
		caButton.setOnClickListener(this);
		findViewById(R.id.save).setOnClickListener(this);
		findViewById(R.id.remove).setOnClickListener(this);
	}

	private void showCaCertificate(String data) {
		caCertificate = data;
		// Label: "-" with no certificate, the inline_data string for inline data, and the path as
		// it is otherwise, for example "/sdcard/ca.crt".
		caButton.setText(getString(R.string.ca_certificate, data == null ? "-" : data.startsWith("[[INLINE]]") ? getString(R.string.inline_data) : data));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.caCertificate) {
			// Request code 1: FileSelect returns a path or "[[INLINE]]" data in RESULT_PATH.
			startActivityForResult(new Intent(this, FileSelect.class).putExtra("de.blinkt.openvpn.START_DATA", caCertificate).putExtra("WINDOW_TILE", R.string.select_ca_certificate), 1);
		} else if (v.getId() == R.id.save) {
			// Text is stored exactly as typed, without trimming; an empty port field stores an
			// empty string.
			profile.serverAddress = serverAddress.getText().toString();
			profile.serverPort = serverPort.getText().toString();
			profile.useUdp = useUdp.isChecked();
			profile.username = username.getText().toString();
			profile.password = password.getText().toString();
			profile.caCertificate = caCertificate;
			// The edited object is the one held in ProfileManager's map, so saving the list is
			// enough to store the changes.
			ProfileManager.getInstance(this).saveProfileList(this);
			setResult(RESULT_OK, new Intent().putExtra("de.blinkt.openvpn.profileUUID", profile.uuid.toString()));
			finish();
		} else {
			// Nothing is removed here; only the positive button's DeleteProfileListener acts, and
			// Cancel just closes the dialog.
			new AlertDialog.Builder(this).setTitle(profile.name).setMessage(R.string.remove_profile_question).setPositiveButton(R.string.remove_profile, new DeleteProfileListener(this)).setNegativeButton(android.R.string.cancel, null).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick keeps the previous choice; request code 1 is the only one this screen
		// starts.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			showCaCertificate(data.getStringExtra("RESULT_PATH"));
		}
	}
}
