/*
 * Pager page record holding the fragment class to create; args stays null.
 */
package com.elberix.elberix;

import android.os.Bundle;

final class TabInfo {
	final Class<?> fragmentClass;
	final Bundle args;
	TabInfo(final Class<?> c) {
		super();
		this.fragmentClass = c;
		args = null;
	}
}
