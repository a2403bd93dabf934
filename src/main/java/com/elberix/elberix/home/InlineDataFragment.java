/*
 * Lets the user view and edit a file selection as inline text inside the FileSelect activity. The
 * text is read from FileSelect.selectedData, and a menu action hands the edited text back through
 * saveInlineData.
 */
package com.elberix.elberix.home;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.elberix.elberix.FileSelect;
import com.elberix.elberix.R;

public final class InlineDataFragment extends Fragment {

	private EditText inlineDataView;

	@Override
	public final void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FileSelect fileSelect = (FileSelect) getActivity();
		// Text that starts with the ten-character marker "[[INLINE]]" loses it, e.g.
		// "[[INLINE]]abc" shows "abc"; any other selection shows an empty field. onCreateView has
		// already bound the field when this runs.
		inlineDataView.setText(fileSelect.selectedData.startsWith("[[INLINE]]") ? fileSelect.selectedData.substring(10) : "");
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.file_dialog_inline, container, false);
		inlineDataView = (EditText) rootView.findViewById(R.id.inlineFileData);
		return rootView;
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.add(0, 0, 0, "Use inline data").setIcon(android.R.drawable.ic_menu_save).setAlphabeticShortcut('u').setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {
		// Item 0 is the one added in onCreateOptionsMenu.
		if (item.getItemId() == 0) {
			((FileSelect) getActivity()).saveInlineData(inlineDataView.getText().toString());
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
