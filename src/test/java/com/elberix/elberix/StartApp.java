/*
 * Boots the app inside Robolectric and drives it the way a device would, for the other test
 * classes to reuse. prepare resets the static state an earlier start left behind, binds the VPN
 * and billing services and registers the browser and key chain activities. launch then opens the
 * launcher activity, and settle pumps the main looper, the background executor and the started
 * services and activities until nothing changes. The shared list open records each activity with
 * its caller and intent, so settle can route results back and top can find the newest one. Call
 * prepare, directly or through launch, before start, settle or top, because they rely on the
 * fields it fills.
 */
package com.elberix.elberix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;

import de.blinkt.openvpn.core.OpenVPN;
import de.blinkt.openvpn.core.OpenVpnService;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import apistub.ApiServer;

/**
 * Starts the app as its users do, with this machine standing in for the phone and the internet:
 * the API stand-in on 127.0.0.1, a device id, the VPN and billing services answering binds, and
 * the activities the app starts opened. Run: mvn -B test -Dtest=StartApp (screenshots land in
 * target/screens). The tests share the host's part below.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	/**
	 * Created once and then reused by every later prepare, so requests recorded by it keep
	 * accumulating across launches in one test; prepare publishes its url in the elberix.api.url
	 * system property.
	 */
	public static ApiServer api;
	/**
	 * The instance whose binder answers binds to OpenVpnService; settle also hands every started
	 * service intent to its onStartCommand, whatever service the intent names.
	 */
	public static OpenVpnService vpn;
	/**
	 * Answers the billing bind intent registered in prepare with its own binder.
	 */
	public static InAppBillingService store;
	/** Background requests not yet handed back to the main looper. */
	public static final AtomicInteger pending = new AtomicInteger();
	/** Open activities, oldest first, with the activity that started each and its intent. */
	public static final List<Object[]> open = new ArrayList<>();

	/** The host's part before the app starts; also clears what an earlier start left behind. */
	public static void prepare() throws Exception {
		// Only the first call creates the server; later launches in the same test, as in
		// HomeTest's relaunch tests, keep talking to the same one.
		if (api == null) {
			api = ApiServer.start(0);
		}
		System.setProperty("elberix.api.url", api.url());
		Application app = RuntimeEnvironment.getApplication();
		// A fixed ANDROID_ID, so the device id the app reads is the same on every run.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "host-device-1");
		// Without this, entries from an earlier launch would make open.get(0) and top() point at
		// destroyed activities.
		open.clear();
		// Frames come with the clock, as on a phone, not all at once: flights run without end.
		ShadowChoreographer.setPaused(true);
		// Every AsyncTask goes to the real thread pool, wrapped so that pending counts it from
		// submission until it returns or throws; settle waits on that count.
		ShadowPausedAsyncTask.overrideExecutor(task -> {
			pending.incrementAndGet();
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
				try {
					task.run();
				} finally {
					pending.decrementAndGet();
				}
			});
		});
		// Static state outlives the activity, so it is reset here; otherwise a second launch in
		// the same test would find the earlier API instance, the started flag, the connected
		// profile, the profile store, the VPN level and its listeners.
		BartApi.instance = null;
		MainActivity.started = false;
		ProfileManager.connectedProfile = null;
		setStatic(ProfileManager.class, "store", null);
		setStatic(OpenVPN.class, "level", ConnectionStatus.LEVEL_NOTCONNECTED);
		((List<?>) getStatic(OpenVPN.class, "listeners")).clear();
		// The service is created before the bind is registered because the binder handed to the
		// app comes from this instance's onBind.
		vpn = Robolectric.buildService(OpenVpnService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, OpenVpnService.class),
				new ComponentName(app, OpenVpnService.class), vpn.onBind(null));
		store = Robolectric.buildService(InAppBillingService.class).create().get();
		// The bind is matched on this action and package, so the app's billing bind must use
		// exactly these to receive store's binder.
		Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
				new ComponentName("com.android.vending", InAppBillingService.class.getName()), store.onBind(billing));
		// A phone has a browser and the key chain's chooser; it has no market app.
		shadowOf(app).checkActivities(true);
		// With checkActivities on, startActivity throws when nothing resolves the intent, so
		// outside the app only https links and the key chain chooser can be opened; a market
		// intent finds nothing.
		ComponentName browser = new ComponentName("com.android.browser", "com.android.browser.Browser");
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("https");
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
		ComponentName chooser = new ComponentName("com.android.keychain", "com.android.keychain.KeyChainActivity");
		IntentFilter choose = new IntentFilter("com.android.keychain.CHOOSER");
		choose.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(chooser);
		shadowOf(app.getPackageManager()).addIntentFilterForActivity(chooser, choose);
	}

	/** Launches MainActivity from its LAUNCHER intent and opens what it starts. */
	public static MainActivity launch() throws Exception {
		prepare();
		Application app = RuntimeEnvironment.getApplication();
		// The caller is null because the launcher activity has no activity to hand a result back
		// to.
		start(null, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		settle();
		// open was cleared in prepare, so entry 0 is this launch's activity even after it has
		// started others.
		return (MainActivity) ((ActivityController<?>) open.get(0)[0]).get();
	}

	/**
	 * Builds the activity named by the intent's component, takes it to resumed and visible with
	 * setup, lets one frame pass and gives it window focus as a device would. The intent must name
	 * a class explicitly; an implicit intent fails at getComponent. The entry added to open keeps
	 * the caller so that settle can return a result to it.
	 */
	public static Activity start(Activity caller, Intent intent) throws Exception {
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
		shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
		controller.windowFocusChanged(true);
		open.add(new Object[] {controller, caller, intent});
		return controller.get();
	}

	/** The topmost open activity. */
	public static Activity top() {
		// Fails with an index error when open is empty.
		return ((ActivityController<?>) open.get(open.size() - 1)[0]).get();
	}

	/**
	 * Runs the main looper and the background requests until all is quiet: started services go
	 * to the VPN service, started activities of this app open, finished ones hand their result
	 * back to the activity that started them.
	 */
	public static void settle() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Each round steps one frame, waits for background tasks, steps another frame so the
		// results they posted run, then routes started services, started activities and finished
		// activities. It returns on the first round that did none of these; after 100 busy rounds
		// it gives up without an error.
		for (int round = 0; round < 100; round++) {
			shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
			// Background tasks get at most 10 seconds per round; one still running after that is
			// left for the next round, which again counts as busy because pending is above zero.
			long end = System.currentTimeMillis() + 10000;
			boolean busy = pending.get() > 0;
			while (pending.get() > 0 && System.currentTimeMillis() < end) {
				Thread.sleep(5);
			}
			shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
			// The update clause sets busy only after a service has been handed over, so an empty
			// queue leaves busy as it was.
			for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; busy = true) {
				vpn.onStartCommand(service, 0, round);
			}
			// Only explicit intents for this app's package are opened; implicit ones and those for
			// other packages, such as the browser, are drained and dropped without marking the
			// round busy.
			for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
				if (next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName())) {
					// The current top becomes the caller, so the new activity's result goes back
					// there when it finishes.
					start(top(), next);
					busy = true;
				}
			}
			// Iterates over a copy because finished entries are removed from open inside the loop.
			for (Object[] entry : new ArrayList<>(open)) {
				ActivityController<?> controller = (ActivityController<?>) entry[0];
				Activity activity = controller.get();
				if (activity.isFinishing()) {
					open.remove(entry);
					if (entry[1] != null) {
						// The caller receives the finished activity's result code and intent,
						// matched to the request through the intent that started it.
						shadowOf((Activity) entry[1]).receiveResult((Intent) entry[2], shadowOf(activity).getResultCode(),
								shadowOf(activity).getResultIntent());
					}
					// Teardown comes only after the result has been read from this activity's
					// shadow.
					controller.pause().stop().destroy();
					busy = true;
				}
			}
			if (!busy) {
				return;
			}
		}
	}

	/**
	 * Reads a static field the class itself declares, private or not; an inherited field throws
	 * NoSuchFieldException.
	 */
	public static Object getStatic(Class<?> type, String name) throws Exception {
		java.lang.reflect.Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(null);
	}

	/**
	 * Writes a static field the class itself declares, even a private one; used by prepare to
	 * reset library state between launches.
	 */
	public static void setStatic(Class<?> type, String name, Object value) throws Exception {
		java.lang.reflect.Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** The text a person sees on the activity's screen, one view a line. */
	public static List<String> visibleText(Activity activity) {
		List<String> lines = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), lines);
		return lines;
	}

	/**
	 * Walks depth first, parent before children, so lines come out in layout order; a hidden or
	 * off-screen view cuts off its whole subtree, and an empty TextView adds no line.
	 */
	private static void collect(View view, List<String> lines) {
		if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			lines.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int n = 0; n < ((ViewGroup) view).getChildCount(); n++) {
				collect(((ViewGroup) view).getChildAt(n), lines);
			}
		}
	}

	// Draws a frame at the clock's time, as the phone's renderer does on each vsync.
	private static void drawFrame(View root, Bitmap bitmap) throws Exception {
		// Sets the attach info's drawing time to the current uptime, so that animations drawn now
		// use the clock as moved by idleFor.
		java.lang.reflect.Field info = View.class.getDeclaredField("mAttachInfo");
		info.setAccessible(true);
		java.lang.reflect.Field time = info.getType().getDeclaredField("mDrawingTime");
		time.setAccessible(true);
		time.setLong(info.get(root), SystemClock.uptimeMillis());
		root.draw(new Canvas(bitmap));
	}

	public static void screenshot(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Math.max keeps the bitmap at least 1 by 1 for a view that was never laid out, since a
		// zero size cannot be allocated.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		// The first frame starts the fades and flights; the second six seconds on.
		drawFrame(root, bitmap);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		drawFrame(root, bitmap);
		// Creates target/screens on first use.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/**
	 * Prints every open activity's text and each notification's title after launch, then taps
	 * Trial and visits tabs 0 to 2, saving a screenshot of each.
	 */
	@Test
	public void start() throws Exception {
		launch();
		for (Object[] entry : open) {
			Activity activity = ((ActivityController<?>) entry[0]).get();
			String name = activity.getClass().getSimpleName();
			screenshot(activity, new File("target/screens/" + name + ".png"));
			System.out.println("== " + name + ": " + visibleText(activity));
		}
		for (Notification notification : shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
			System.out.println("== notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE));
		}
		// Trial, then each tab as a person looks at it.
		top().findViewById(R.id.start_trial_button).performClick();
		settle();
		for (int tab = 0; tab < 3; tab++) {
			((MainActivity) top()).selectTab(tab);
			settle();
			screenshot(top(), new File("target/screens/MainActivity-tab" + tab + ".png"));
			System.out.println("== MainActivity, tab " + tab + ": " + visibleText(top()));
		}
	}
}
