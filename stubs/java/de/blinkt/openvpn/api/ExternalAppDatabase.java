// Stand-in for the OpenVPN API's store of apps allowed to use it.
package de.blinkt.openvpn.api;

import android.content.Context;

import java.util.Set;

public final class ExternalAppDatabase {
	Set set;

	public ExternalAppDatabase(Context context) {
	}

	public void setAllowedApps(Set set) {
		this.set = set;
	}
}
