package com.elberix.elberix.home;

import android.os.Handler;
import android.os.Message;

import com.elberix.elberix.ApiClient;

import de.blinkt.openvpn.core.r;

final class StatusHandlerCallback implements Handler.Callback {
	final ServerListFragment fragment;

	private StatusHandlerCallback(ServerListFragment fragment) {
		this.fragment = fragment;
	}

	StatusHandlerCallback(ServerListFragment fragment, byte b) {
		this(fragment);
	}

	@Override
	public final boolean handleMessage(Message msg) {
		// Messages are dropped while the fragment is detached or has no adapter, so no views are
		// touched then.
		if (fragment.adapter != null && fragment.isAdded() && fragment.getListView() != null) {
			int checkedItemPosition = fragment.getListView().getCheckedItemPosition();
			// Clears the old check first, so no row stays checked after a disconnect.
			fragment.getListView().setItemChecked(checkedItemPosition, false);
			if (msg.arg1 == 0) {
				fragment.vpnConnected = false;
			} else {
				fragment.vpnConnected = true;
				fragment.getListView().setItemChecked(fragment.adapter.getPosition(r.a()), true);
			}
			fragment.updateLocationDisplay();
			// Every status message refetches the IP, and that reply updates the location display
			// again.
			ApiClient.getInstance().fetchIp();
		}
		return true;
	}
}
