/*
 * Fills the about screen's version line. It formats the about_version string with the versionName
 * that the package manager reports for this app's own package, so the text always follows the
 * installed build.
 */
package com.elberix.elberix;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		try {
			((TextView) findViewById(R.id.about_version)).setText(getString(R.string.about_version,
					getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
		} catch (PackageManager.NameNotFoundException e) {
			// Own package: always found.
		}
	}
}
