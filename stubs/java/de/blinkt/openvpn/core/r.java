// Stand-in for the OpenVPN core's profile store (obfuscated name r): profiles by uuid, each in the
// file "<uuid>.vp", the uuid list in the default preferences under "vpnlist".
package de.blinkt.openvpn.core;

import android.content.Context;
import android.preference.PreferenceManager;

import com.elberix.elberix.VPNProfile;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public final class r {
	static r store;
	/** The connected profile, or null. */
	public static VPNProfile a;
	public HashMap<String, VPNProfile> b = new HashMap<String, VPNProfile>();

	/** The store, loaded once from the files. */
	public static r a(Context context) {
		if (store == null) {
			store = new r();
			for (String uuid : PreferenceManager.getDefaultSharedPreferences(context).getStringSet("vpnlist", new HashSet<String>())) {
				try {
					ObjectInputStream in = new ObjectInputStream(context.openFileInput(uuid + ".vp"));
					store.a((VPNProfile) in.readObject());
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return store;
	}

	public static VPNProfile a() {
		return a;
	}

	public static VPNProfile a(String uuid) {
		return store.b.get(uuid);
	}

	public void a(VPNProfile profile) {
		b.put(profile.uuid.toString(), profile);
	}

	public VPNProfile b(String name) {
		for (VPNProfile profile : b.values()) {
			if (profile.name.equals(name)) {
				return profile;
			}
		}
		return null;
	}

	/** Saves every profile to its file and the uuid list to the preferences. */
	public void d(Context context) {
		for (VPNProfile profile : b.values()) {
			try {
				ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(profile.uuid + ".vp", Context.MODE_PRIVATE));
				out.writeObject(profile);
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("vpnlist", new HashSet<String>(b.keySet())).apply();
	}
}
