// Stand-in for the OpenVPN core's service binder (obfuscated name q): hands out the service.
package de.blinkt.openvpn.core;

import android.os.Binder;

public final class q extends Binder {
	public final OpenVpnService a;

	public q(OpenVpnService service) {
		a = service;
	}
}
