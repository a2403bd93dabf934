/*
 * Orders profiles by name with case-sensitive String.compareTo, so "Zurich" sorts before
 * "amsterdam".
 */
package com.elberix.elberix.home;

import com.elberix.elberix.VPNProfile;

import java.util.Comparator;

final class ServerNameComparator implements Comparator<VPNProfile> {
	final ServerListFragment fragment;

	ServerNameComparator(ServerListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public final int compare(VPNProfile profile1, VPNProfile profile2) {
		return profile1.name.compareTo(profile2.name);
	}
}
