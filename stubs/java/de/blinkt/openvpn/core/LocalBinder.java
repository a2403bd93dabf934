// Stand-in for the OpenVPN core's service binder: hands out the service.
package de.blinkt.openvpn.core;

import android.os.Binder;

public final class LocalBinder extends Binder {
	public final OpenVpnService service;

	public LocalBinder(OpenVpnService service) {
		this.service = service;
	}
}
