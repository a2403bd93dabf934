// Stand-in for the OpenVPN core's profile store: profiles by uuid, each in the file "<uuid>.vp",
// the uuid list in the default preferences under "vpnlist".
package de.blinkt.openvpn.core;

import android.content.Context;
import android.preference.PreferenceManager;

import com.elberix.elberix.VPNProfile;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.HashSet;

public final class ProfileManager {
	static ProfileManager store;
	/** The connected profile, or null. */
	public static VPNProfile connectedProfile;
	public HashMap<String, VPNProfile> profiles = new HashMap<String, VPNProfile>();

	/** The store, loaded once from the files. */
	public static ProfileManager getInstance(Context context) {
		if (store == null) {
			store = new ProfileManager();
			for (String uuid : PreferenceManager.getDefaultSharedPreferences(context).getStringSet("vpnlist", new HashSet<String>())) {
				try {
					ObjectInputStream in = new ObjectInputStream(context.openFileInput(uuid + ".vp"));
					store.addProfile((VPNProfile) in.readObject());
					in.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return store;
	}

	public static VPNProfile getConnectedProfile() {
		return connectedProfile;
	}

	public static VPNProfile get(String uuid) {
		return store.profiles.get(uuid);
	}

	public void addProfile(VPNProfile profile) {
		profiles.put(profile.uuid.toString(), profile);
	}

	public VPNProfile getProfileByName(String name) {
		for (VPNProfile profile : profiles.values()) {
			if (profile.name.equals(name)) {
				return profile;
			}
		}
		return null;
	}

	/** Saves every profile to its file and the uuid list to the preferences. */
	public void saveProfileList(Context context) {
		for (VPNProfile profile : profiles.values()) {
			try {
				ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(profile.uuid + ".vp", Context.MODE_PRIVATE));
				out.writeObject(profile);
				out.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet("vpnlist", new HashSet<String>(profiles.keySet())).apply();
	}
}
