// Stand-in for the OpenVPN API's store of apps allowed to use it (obfuscated name c).
package de.blinkt.openvpn.api;

import android.content.Context;

import java.util.Set;

public final class c {
	Set set;

	public c(Context context) {
	}

	public void a(Set set) {
		this.set = set;
	}
}
