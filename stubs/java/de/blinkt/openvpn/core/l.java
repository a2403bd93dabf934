// Stand-in for the OpenVPN core's state listener (obfuscated interface l).
package de.blinkt.openvpn.core;

public interface l {
	void a(String state, String logMessage, int localizedResId, i level);
}
