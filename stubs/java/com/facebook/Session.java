// Stand-in for the Facebook SDK 3's Session: no Facebook app and no login here, so no session is
// ever active.
package com.facebook;

public class Session {
	public static Session getActiveSession() {
		// Always null here, while the SDK returns the session last made active.
		return null;
	}

	public boolean isOpened() {
		return false;
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}
}
