// Stand-in for the OpenVPN core's VPN service, without a real tunnel: reports connecting, then
// connected for a profile with a server address, not connected on disconnect; logs each step.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.elberix.elberix.VPNProfile;

public class OpenVpnService extends Service {
	public Management connection;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		ProfileManager.getInstance(this);
		final VPNProfile profile = ProfileManager.get(intent.getStringExtra("de.blinkt.openvpn.profileUUID"));
		if (profile == null) {
			return START_NOT_STICKY;
		}
		connection = new Management();
		ProfileManager.connectedProfile = profile;
		OpenVPN.logInfo("Starting profile " + profile.name);
		OpenVPN.updateState("CONNECTING", "Connecting to " + profile.serverAddress, 0, ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
		// CONNECTED follows on a later turn of the main thread without any server reply, while the
		// real service reports it only when its OpenVPN process does.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// Left alone when a disconnect or another start came first.
				if (ProfileManager.connectedProfile != profile) {
					return;
				}
				if (profile.serverAddress != null && profile.serverAddress.length() > 0) {
					OpenVPN.logInfo("Connected to " + profile.serverAddress + ":" + profile.serverPort + (profile.useUdp ? "/udp" : "/tcp"));
					OpenVPN.updateState("CONNECTED", "Connected", 0, ConnectionStatus.LEVEL_CONNECTED);
				} else {
					ProfileManager.connectedProfile = null;
					OpenVPN.logInfo("Profile " + profile.name + " has no server address");
					OpenVPN.updateState("NOPROCESS", "No server address", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
				}
			}
		});
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder(this);
	}

	public static class Management {
		public boolean disconnect() {
			ProfileManager.connectedProfile = null;
			OpenVPN.logInfo("Disconnected");
			OpenVPN.updateState("NOPROCESS", "Disconnected", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
			return true;
		}
	}
}
