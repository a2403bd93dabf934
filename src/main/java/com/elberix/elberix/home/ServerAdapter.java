/*
 * Builds the server rows from the fragment's profiles, showing a flag for each country and making
 * the row's left part start a connection.
 */
package com.elberix.elberix.home;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.elberix.elberix.CheckableLinearLayout;
import com.elberix.elberix.R;
import com.elberix.elberix.VPNProfile;

import java.util.Locale;

final class ServerAdapter extends ArrayAdapter<VPNProfile> {
	final ServerListFragment fragment;

	public ServerAdapter(ServerListFragment fragment, Context context) {
		super(context, R.layout.vpn_list_item, R.id.vpn_item_title);
		this.fragment = fragment;
	}

	@Override
	public final View getView(int position, View view, ViewGroup parent) {
		// The row layout's root must be a CheckableLinearLayout. The superclass inflates or reuses
		// the row and fills the title view from the item.
		View row = (CheckableLinearLayout) super.getView(position, view, parent);
		final View left = row.findViewById(R.id.vpn_list_item_left);
		ImageView imageView = (ImageView) left.findViewById(R.id.vpn_list_item_flag);

		VPNProfile profile = (VPNProfile) fragment.getListAdapter().getItem(position);

		// The flag drawable is found by the lowercased country code, so "DE" looks up the drawable
		// named "de".
		imageView.setImageResource(fragment.getResources().getIdentifier(profile.countryCode.toLowerCase(Locale.ROOT), "drawable", fragment.getActivity().getPackageName()));

		// A new listener bound to this position is attached each time the row is drawn, so a
		// reused view always acts on its current item.
		left.setOnClickListener(new ServerItemClickListener(this, position));

		return row;
	}
}
