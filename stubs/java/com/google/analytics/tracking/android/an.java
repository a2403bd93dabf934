// Stand-in for Google Analytics v3's usage marks (obfuscated name an), the ones the app sets.
package com.google.analytics.tracking.android;

public enum an {
	CONSTRUCT_TRANSACTION, CONSTRUCT_ITEM
}
