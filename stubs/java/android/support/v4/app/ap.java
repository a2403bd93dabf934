// Stand-in for support-v4's NotificationCompat builder back end (obfuscated name ap): ap.a().a(b)
// builds a real Notification from the builder b.
package android.support.v4.app;

import android.app.Notification;

public class ap {
	private static final ap instance = new ap();

	public static ap a() {
		return instance;
	}

	public Notification a(au b) {
		return new Notification.Builder(b.context)
				.setWhen(b.B.when)
				.setSmallIcon(b.B.icon)
				.setContentTitle(b.title)
				.setContentText(b.text)
				.setContentIntent(b.d)
				.setSound(b.B.sound, b.B.audioStreamType)
				.build();
	}
}
