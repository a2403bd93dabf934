// Stand-in for the Facebook SDK 3's SessionState.
package com.facebook;

public enum SessionState {
	/**
	 * Only two values here, while the SDK's enum also has states such as CREATED and OPENING.
	 */
	OPENED, CLOSED
}
