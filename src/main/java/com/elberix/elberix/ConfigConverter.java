/*
 * Turns the directives of an OpenVPN text config into fields of a VPNProfile in a single pass over
 * the file's lines. Lines are handled in order, so a later directive overrides an earlier one. The
 * profile is stored only at the end, after the read succeeds, a remote is found and, for pkcs12,
 * an alias is chosen. Any earlier failure shows a toast and returns RESULT_CANCELED.
 */
package com.elberix.elberix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.security.KeyChain;
import android.widget.Toast;

import de.blinkt.openvpn.core.ProfileManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Imports the OpenVPN config file given as a file: URI with action
 * "de.blinkt.openvpn.IMPORT_PROFILE" into a new profile named after the file. Reads remote, proto,
 * port, ca (a file or inline), auth-user-pass, verb and pkcs12 (asks KeyChain for an alias).
 */
public class ConfigConverter extends Activity {
	VPNProfile profile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A wrong action or a missing URI ends the screen at once, without setting a result.
		if (!"de.blinkt.openvpn.IMPORT_PROFILE".equals(getIntent().getAction()) || getIntent().getData() == null) {
			finish();
			return;
		}
		File file = new File(getIntent().getData().getPath());
		// "server.ovpn" becomes "server" and "a.conf.ovpn" becomes "a.conf"; any other extension
		// is kept.
		profile = new VPNProfile(file.getName().replaceFirst("\\.(ovpn|conf)$", ""));
		boolean pkcs12 = false;
		StringBuilder inlineCa = null;
		try {
			for (String line : read(file).split("\n")) {
				line = line.trim();
				// Inside a <ca> block every line is collected until </ca>, even lines that look
				// like keywords; an unclosed block is dropped at end of file.
				if (inlineCa != null) {
					if (line.equals("</ca>")) {
						profile.caCertificate = "[[INLINE]]" + inlineCa.toString().trim();
						inlineCa = null;
					} else {
						inlineCa.append(line).append('\n');
					}
					continue;
				}
				// Splits on runs of whitespace: "remote host 443 udp" gives four words, and a
				// blank line gives a single word.
				String[] words = line.split("\\s+");
				if (words[0].equals("<ca>")) {
					inlineCa = new StringBuilder();
				} else if (words[0].equals("auth-user-pass")) {
					profile.authenticationType = 3;
				} else if (words[0].equals("pkcs12")) {
					pkcs12 = true;
				} else if (words.length < 2) {
					continue;
				} else if (words[0].equals("remote")) {
					profile.serverAddress = words[1];
					if (words.length > 2) {
						profile.serverPort = words[2];
					}
					// A fourth word sets the protocol; a later proto or port line still overrides
					// both.
					if (words.length > 3) {
						profile.useUdp = words[3].startsWith("udp");
					}
				} else if (words[0].equals("proto")) {
					profile.useUdp = words[1].startsWith("udp");
				} else if (words[0].equals("port")) {
					profile.serverPort = words[1];
				} else if (words[0].equals("verb")) {
					profile.verbosityLevel = words[1];
				} else if (words[0].equals("ca")) {
					// A relative path is relative to the config file's folder.
					File ca = new File(words[1]);
					// Next to /sdcard/vpn/x.ovpn, "ca keys/ca.crt" reads /sdcard/vpn/keys/ca.crt.
					// A missing file throws IOException and fails the whole import.
					profile.caCertificate = "[[INLINE]]" + read(ca.isAbsolute() ? ca : new File(file.getParentFile(), words[1])).trim();
				}
			}
		} catch (IOException e) {
			fail(R.string.import_unreadable, e.getMessage());
			return;
		}
		// Without a remote line the profile is unusable, so the import fails and the toast shows
		// the file name.
		if (profile.serverAddress == null) {
			fail(R.string.import_no_remote, file.getName());
		} else if (pkcs12) {
			// KeyChainAliasHandler sets profile.alias and calls onAliasChosen().
			KeyChain.choosePrivateKeyAlias(this, new KeyChainAliasHandler(this), new String[] {"RSA"}, null, null, -1, null);
		} else {
			onAliasChosen();
		}
	}

	private static String read(File file) throws IOException {
		StringBuilder text = new StringBuilder();
		BufferedReader reader = new BufferedReader(new FileReader(file));
		for (String line; (line = reader.readLine()) != null;) {
			text.append(line).append('\n');
		}
		reader.close();
		return text.toString();
	}

	private void fail(int resId, String what) {
		Toast.makeText(this, getString(resId, what), Toast.LENGTH_LONG).show();
		setResult(RESULT_CANCELED);
		finish();
	}

	final void onAliasChosen() {
		// The only place a profile is stored, so a failed read or a missing remote never adds one.
		ProfileManager.getInstance(this).addProfile(profile);
		ProfileManager.getInstance(this).saveProfileList(this);
		setResult(RESULT_OK, new Intent().putExtra("de.blinkt.openvpn.profileUUID", profile.uuid.toString()));
		finish();
	}
}
