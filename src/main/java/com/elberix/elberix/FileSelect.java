/*
 * Browses the file system one folder at a time. dir holds the folder on screen, and the adapter
 * lists ".." and then its entries. A tap either opens a folder, replacing dir and the list, or
 * ends the activity with the chosen path. selectedData is the start data and fixes the first
 * folder.
 */
package com.elberix.elberix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elberix.elberix.home.InlineDataFragment;

import java.io.File;
import java.util.Arrays;

/**
 * Picks a file: tapping a folder opens it, tapping a file returns its path in "RESULT_PATH".
 * Unless "de.blinkt.openvpn.NO_INLINE_SELECTION" is set, InlineDataFragment edits the start data
 * and saveInlineData returns it with the "[[INLINE]]" prefix.
 */
public class FileSelect extends Activity implements AdapterView.OnItemClickListener {
	/**
	 * Never null after onCreate, because an absent extra becomes the empty string.
	 */
	public String selectedData;
	private File dir;
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.file_select);
		selectedData = getIntent().getStringExtra("de.blinkt.openvpn.START_DATA");
		if (selectedData == null) {
			selectedData = "";
		}
		if (getIntent().hasExtra("WINDOW_TILE")) {
			setTitle(getIntent().getIntExtra("WINDOW_TILE", 0));
		}
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = (ListView) findViewById(R.id.fileList);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		// Inline data or no start data has no folder of its own: then external storage.
		File start = new File(selectedData).getParentFile();
		// A start path whose parent folder does not exist also falls back to external storage.
		showFolder(start != null && start.isDirectory() ? start : Environment.getExternalStorageDirectory());
		// Only on a fresh create: after recreation the fragment manager restores the fragment
		// itself, so adding it again would show two.
		if (!getIntent().getBooleanExtra("de.blinkt.openvpn.NO_INLINE_SELECTION", false) && savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(R.id.inlineContainer, new InlineDataFragment()).commit();
		}
	}

	private void showFolder(File folder) {
		dir = folder;
		((TextView) findViewById(R.id.folderPath)).setText(folder.getPath());
		adapter.clear();
		// ".." is always row 0, and onItemClick treats row 0 as the parent folder whatever its
		// text.
		adapter.add("..");
		// list() gives null for an unreadable folder, and then only ".." is shown.
		String[] names = folder.list();
		if (names != null) {
			// Plain string order, which is case-sensitive, with folders and files mixed together.
			Arrays.sort(names);
			for (String name : names) {
				// new File(dir, "name/") is the same file as new File(dir, "name").
				adapter.add(new File(folder, name).isDirectory() ? name + "/" : name);
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		File file = position == 0 ? dir.getParentFile() : new File(dir, adapter.getItem(position));
		// The root has no parent, so tapping ".." there does nothing.
		if (file == null) {
			return;
		}
		if (file.isDirectory()) {
			showFolder(file);
		} else {
			setResult(RESULT_OK, new Intent().putExtra("RESULT_PATH", file.getPath()));
			finish();
		}
	}

	public void saveInlineData(String text) {
		// Uses the same extra as a chosen path; the "[[INLINE]]" prefix tells the two apart.
		setResult(RESULT_OK, new Intent().putExtra("RESULT_PATH", "[[INLINE]]" + text));
		finish();
	}
}
