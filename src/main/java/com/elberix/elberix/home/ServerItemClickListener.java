/*
 * Handles a tap on a server row. It logs the tapped title as an analytics event. When the network
 * is up, a trial user whose remaining time has run out is sent to tab 2; anyone else gets the
 * row's profile launched. All paths except the trial case end on tab 0.
 */
package com.elberix.elberix.home;

import android.view.View;

import com.elberix.elberix.BartApi;
import com.elberix.elberix.MainActivity;
import com.elberix.elberix.R;
import com.elberix.elberix.TextViewCustomFont;
import com.elberix.elberix.VPNProfile;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

final class ServerItemClickListener implements View.OnClickListener {
	final ServerAdapter adapter;
	final int position;

	ServerItemClickListener(ServerAdapter adapter, int position) {
		this.adapter = adapter;
		this.position = position;
	}

	@Override
	public final void onClick(View v) {
		EasyTracker.getInstance(adapter.fragment.getActivity()).send(MapBuilder.createEvent("Servers", "tapServers", ((TextViewCustomFont) v.findViewById(R.id.vpn_item_title)).getText().toString(), 0L).build());
		// With no network, nothing is launched and only the switch to tab 0 below happens.
		if (!adapter.fragment.networkUnavailable) {
			// trial time used up: switch to tab 2 instead of connecting
			if (BartApi.getInstance().trial && BartApi.getInstance().getRemainingTime() <= 0L) {
				((MainActivity) adapter.fragment.getActivity()).selectTab(2);
				return;
			}
			VPNProfile profile = (VPNProfile) adapter.fragment.getListAdapter().getItem(position);
			((MainActivity) adapter.fragment.getActivity()).launchVpnProfile(profile);
		}
		((MainActivity) adapter.fragment.getActivity()).selectTab(0);
	}
}
