// Stand-in for the OpenVPN core's status hub: state listeners, the current level and a bounded
// log buffer.
package de.blinkt.openvpn.core;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public final class OpenVPN {
	static final List<StateListener> listeners = new ArrayList<StateListener>();
	static final LinkedList<LogItem> log = new LinkedList<LogItem>();
	static String state = "NOPROCESS";
	static String message = "";
	static int resId;
	static ConnectionStatus level = ConnectionStatus.LEVEL_NOTCONNECTED;

	/** Adds a listener and tells it the current state at once. */
	public static void addStateListener(StateListener listener) {
		// A listener added twice is kept twice and told twice here, while the OpenVPN core adds
		// one only when it is not listed yet.
		listeners.add(listener);
		listener.updateState(state, message, resId, level);
	}

	public static void removeStateListener(StateListener listener) {
		listeners.remove(listener);
	}

	public static LogItem[] getLogBuffer() {
		return log.toArray(new LogItem[log.size()]);
	}

	public static void updateState(String state, String msg, int resId, ConnectionStatus level) {
		OpenVPN.state = state;
		message = msg;
		OpenVPN.resId = resId;
		OpenVPN.level = level;
		for (StateListener listener : new ArrayList<StateListener>(listeners)) {
			listener.updateState(state, msg, resId, level);
		}
	}

	public static void logInfo(String line) {
		log.add(new LogItem(line));
		if (log.size() > 1000) {
			log.removeFirst();
		}
	}

	public static class LogItem {
		final long time = System.currentTimeMillis();
		final String text;

		LogItem(String text) {
			this.text = text;
		}

		/** The line as shown: its time and text. */
		public String getString(Context context) {
			return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time)) + " " + text;
		}
	}
}
