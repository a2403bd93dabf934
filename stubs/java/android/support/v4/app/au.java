// Stand-in for support-v4's NotificationCompat.Builder (obfuscated name au): B holds icon, sound
// and stream, a() the title, b() the text, d the content intent; ap builds the notification.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class au {
	public Notification B = new Notification();
	public PendingIntent d;
	final Context context;
	CharSequence title;
	CharSequence text;

	public au(Context context) {
		this.context = context;
	}

	public au a(CharSequence title) {
		this.title = title;
		return this;
	}

	public au b(CharSequence text) {
		this.text = text;
		return this;
	}
}
