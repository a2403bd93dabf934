// Stand-in for the OpenVPN core's state listener.
package de.blinkt.openvpn.core;

public interface StateListener {
	void updateState(String state, String logMessage, int localizedResId, ConnectionStatus level);
}
