/*
 * Drives the home screen of a VPN client: a rotating switch and two buttons start or stop a
 * connection, while a status text, an LED and coloured backgrounds show its state. Turning on
 * picks the profile nearest to the current location into pendingServer and launches it through the
 * activity; turning off disconnects the activity's VPN service connection. VPN state changes
 * arrive in updateState, which posts -1, 0 or 1 to statusHandler so StatusHandlerCallback redraws
 * the screen on the handler's thread. A connectivity broadcast sets noNetwork, which blocks
 * switching on. onCreateView must run first, as it binds every view and registers the listeners
 * that onDestroy removes.
 */
package com.elberix.elberix.home;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.elberix.elberix.BartApi;
import com.elberix.elberix.BitmapLoader;
import com.elberix.elberix.MainActivity;
import com.elberix.elberix.R;
import com.elberix.elberix.RotatingSwitchView;
import com.elberix.elberix.SwitchListener;
import com.elberix.elberix.TextViewCustomFont;
import com.elberix.elberix.VPNProfile;
import com.elberix.elberix.ViewRecycler;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.FacebookDialog.ShareDialogFeature;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import de.blinkt.openvpn.core.OpenVPN;

import java.util.Iterator;

public class HomeFragment extends Fragment implements View.OnClickListener, SwitchListener, de.blinkt.openvpn.core.StateListener {
	RotatingSwitchView rotatingSwitch;
	Button connectionButtonOn;
	Button connectionButtonOff;
	protected TextViewCustomFont connectionText;
	ImageView statusLed;
	ImageView background;
	ImageView backgroundRepeat;
	FrameLayout rootLayout;
	public RelativeLayout toolTipLayout;
	private Button toolTipButton;
	/**
	 * Length in milliseconds of the background cross-fade started by setBackgroundImage.
	 */
	private int transitionDuration = 300;
	/**
	 * Last measured size of backgroundRepeat, kept by BackgroundLayoutListener2 so it reloads
	 * backgrounds only when the size changes.
	 */
	int backgroundWidth = 0;
	int backgroundHeight = 0;

	/**
	 * Last checking value passed to onCheckedChanging, so repeated calls with the same value do
	 * not search for a server again.
	 */
	private boolean selectingServer = false;
	/**
	 * Last checked value acted on by onCheckedChanged; a call with the same value is ignored, so
	 * connect or disconnect runs once per real change.
	 */
	private boolean switchOn = false;
	/**
	 * True while the device has no usable network, set by updateConnectionStatus; it blocks
	 * turning the switch on.
	 */
	protected boolean noNetwork;
	/**
	 * Set on connect and cleared on disconnect by StatusHandlerCallback; updateConnectionStatus
	 * uses it to restore the text and switch when the network comes back.
	 */
	protected boolean protectedFlag = false;
	/**
	 * Last level seen in updateState. It starts at not connected, so the first other
	 * level counts as a change. BackgroundLayoutListener2 also reads it to pick the background
	 * colour.
	 */
	de.blinkt.openvpn.core.ConnectionStatus connectionLevel = de.blinkt.openvpn.core.ConnectionStatus.LEVEL_NOTCONNECTED;
	/**
	 * Profile chosen by findNearestServer and consumed by the next switch-on; null when no profile
	 * exists or after any connection level change.
	 */
	private VPNProfile pendingServer = null;

	/**
	 * Created up front so onCreateView can register it and onDestroy can unregister the same
	 * instance.
	 */
	private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);
	/**
	 * A Handler built without a looper binds to the looper of the thread that creates the
	 * fragment, so the screen updates run there whichever thread calls updateState.
	 */
	private Handler statusHandler = new Handler(new StatusHandlerCallback(this));

	/**
	 * A change of the checking state is recorded, and only an animated one runs the nearest-server
	 * search, so pendingServer can be set before the switch reports it is on.
	 */
	@Override
	public final void onCheckedChanging(boolean checking, boolean animate) {
		if (selectingServer != checking) {
			selectingServer = checking;

			if (animate) {
				// Select the server.
				findNearestServer();
			}
		}
	}

	@Override
	public final void onCheckedChanged(boolean checked, boolean animate) {
		// With no network, every change is undone by a silent turn-off. With a network, only
		// switching on with remaining time at or below 0 is refused.
		if (noNetwork || (BartApi.getInstance().getRemainingTime() <= 0 && checked)) {
			// The switch cannot be turned on without remaining time or while the network is down.
			rotatingSwitch.turnOffSilently();

			// Reaching here with a network means time has run out, so the user is sent to tab 2 of
			// the main activity.
			if (!noNetwork) {
				((MainActivity) getActivity()).selectTab(2);
			}
		} else if (switchOn != checked) {
			switchOn = checked;

			// Only animated changes while the fragment is attached send events and start or stop
			// the VPN; other changes just record the new state.
			if (animate && isAdded()) {
				if (checked) {
					EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("Home", "MainButton", "slideToON", 0L).build());

					// The profile is launched only if a search already chose one; it is then
					// cleared, so the next switch-on needs a fresh search.
					if (pendingServer != null) {
						EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("Home", "ConnectionLocation", pendingServer.name, 0L).build());
	
						if (pendingServer != null) {
							((MainActivity) getActivity()).launchVpnProfile(pendingServer);
							pendingServer = null;
						}
					}
				} else {
					EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("Home", "MainButton", "slideToOFF", 0L).build());

					// Disconnects only when the activity's VPN service holds a connection object.
					if (((MainActivity) getActivity()).vpnService.connection != null) {
						((MainActivity) getActivity()).vpnService.connection.disconnect();
					}
				}
			}
		}
	}

	/**
	 * Each button acts only when it would change the switch: off is ignored while already off, and
	 * on is ignored while already on; the remaining path toggles.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.connectionButtonOff) {
			EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("Home", "MainButton", "tapOFF", 0L).build());

			if (!rotatingSwitch.switchedOn)
				return;
		}
		if (v.getId() == R.id.connectionButtonOn) {
			EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("Home", "MainButton", "tapON", 0L).build());

			if (rotatingSwitch.switchedOn)
				return;
		}

		// Switching off is always allowed, but switching on needs a network and at least one
		// profile. For example, with an empty profile list pendingServer stays null, "No servers"
		// is shown and the switch stays off.
		if (rotatingSwitch.switchedOn) {
			rotatingSwitch.turnOff(true);
		} else if (!noNetwork) {
			findNearestServer();

			if (pendingServer != null) {
				rotatingSwitch.turnOn(true);
			} else {
				connectionText.setText("No servers");
			}
		}
	}

	/**
	 * Scans every profile in turn for the smallest distance from the last known location. Because
	 * of <=, a tie goes to the profile met later in iteration order, and an empty profile list
	 * leaves pendingServer null. Nothing happens while the fragment is detached.
	 */
	private void findNearestServer() {
		if (getActivity() != null) {
			Location location = BartApi.getInstance().location;
			Iterator<VPNProfile> iterator = de.blinkt.openvpn.core.ProfileManager.getInstance(getActivity().getApplicationContext()).profiles.values()
					.iterator();
			pendingServer = null;
			float shortestDistance = Float.MAX_VALUE;

			while (iterator.hasNext()) {
				VPNProfile thisServer = iterator.next();
				// The location is dereferenced for each profile, so it must be set whenever any
				// profile exists.
				float distance = location.distanceTo(thisServer.location);

				if (distance <= shortestDistance) {
					pendingServer = thisServer;
					shortestDistance = distance;
				}
			}
		}
	}

	/**
	 * Swaps an image view's picture with a cross-fade from the image it shows now. The view's tag
	 * holds the last resource id, so asking for the same id again starts no new fade. The repeat
	 * flag selects the cached loader, keyed by activity class name and orientation.
	 */
	public final void setBackgroundImage(ImageView imageView, int resId, boolean repeat) {
		if (isAdded()) {
			Drawable current = null;
			Drawable next = null;

			if (repeat) {
				// Use a cache for the repeated background.
				next = BitmapLoader.loadDrawable(getResources(), imageView, resId, getActivity().getClass().getName()
						+ String.valueOf(getResources().getConfiguration().orientation), Bitmap.Config.ARGB_8888, false);
			} else {
				// Do not use a cache.
				next = getActivity().getResources().getDrawable(resId);
			}

			Drawable imageViewDrawable = imageView.getDrawable();
			BitmapDrawable old = null;

			// When a fade already sits in the view, its second layer is the image last faded to,
			// so a new fade starts from it instead of nesting transitions.
			if (imageViewDrawable instanceof TransitionDrawable) {
				old = (BitmapDrawable) ((TransitionDrawable) imageViewDrawable).getDrawable(1);
			} else if (imageViewDrawable instanceof BitmapDrawable) {
				old = (BitmapDrawable) imageViewDrawable;
			}

			// With no earlier bitmap, as on the first call, the new image is set directly without
			// a fade.
			if (old != null && next != null) {
				Object tag = imageView.getTag();

				if (tag == null || ((Integer) tag).intValue() != resId) {
					current = old;
					TransitionDrawable transition = new TransitionDrawable(new Drawable[] {current, next});
					transition.setCrossFadeEnabled(false);
					imageView.setImageDrawable(transition);
					transition.startTransition(transitionDuration);
				}
			} else if (next != null) {
				current = next;
				imageView.setImageDrawable(current);
			}

			// The tag is stored even when nothing changed, so it always names the last requested
			// resource.
			imageView.setTag(resId);
		}
	}

	/**
	 * Maps the codes -1, 1 and 0 to off, on and flashing LED images; other codes, and calls while
	 * detached, are ignored.
	 */
	public final void setLedState(int connectionLevel) {
		if (isAdded()) {
			switch (connectionLevel) {
				case -1 :
					statusLed.setImageResource(R.drawable.status_led_off);
					break;
				case 1 :
					statusLed.setImageResource(R.drawable.status_led_on);
					break;
				case 0 :
					statusLed.setImageResource(R.drawable.status_led_protecting);
					// The protecting image must be an animation drawable, and it only flashes once
					// start is called.
					AnimationDrawable flashingDrawable = (AnimationDrawable) statusLed.getDrawable();
					flashingDrawable.start();
					break;
				default :
					break;
			}
		}
	}

	/**
	 * Reacts only when the level differs from the last one seen, so repeated reports of one level
	 * do nothing. It posts a -1, 0 or 1 code, logs connection outcomes and then stores the new
	 * level.
	 */
	@Override
	public final void updateState(String status, @SuppressWarnings("hiding") String logMessage, int localizedResId, de.blinkt.openvpn.core.ConnectionStatus connectionLevel) {
		if (this.connectionLevel != connectionLevel) {
			Log.i("CONNECTION_LEVEL", connectionLevel.toString());

			// Discard the pending server.
			pendingServer = null;

			Message msg = statusHandler.obtainMessage();

			// A message is sent only for the listed levels; any other level updates
			// connectionLevel but changes nothing on screen.
			switch (connectionLevel) {
				case LEVEL_CONNECTED :
					msg.arg1 = 1;
					statusHandler.sendMessage(msg);
					break;

				case LEVEL_CONNECTING_NO_SERVER_REPLY_YET :
				case LEVEL_CONNECTING_SERVER_REPLIED :
				case LEVEL_WAITING_FOR_USER_INPUT :
					msg.arg1 = 0;
					statusHandler.sendMessage(msg);
					break;

				case LEVEL_AUTH_FAILED :
				case LEVEL_NOTCONNECTED :
					msg.arg1 = -1;
					statusHandler.sendMessage(msg);
					break;
				default :
					break;
			}

			// Outcomes depend on the previous level, which is why this.connectionLevel is
			// overwritten only at the end. For example, going from a connecting level to not
			// connected logs a failure, while leaving connected logs a disconnection.
			if (connectionLevel == de.blinkt.openvpn.core.ConnectionStatus.LEVEL_CONNECTED) {
				if (this.connectionLevel != de.blinkt.openvpn.core.ConnectionStatus.LEVEL_CONNECTED) {
					EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("Home", "Connection", "OK", 0L).build());
				}
			} else if (connectionLevel == de.blinkt.openvpn.core.ConnectionStatus.LEVEL_NOTCONNECTED) {
				switch (this.connectionLevel) {
					case LEVEL_CONNECTED :
						EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("Home", "Disconnection", "", 0L).build());
						break;

					case LEVEL_AUTH_FAILED :
					case LEVEL_CONNECTING_NO_SERVER_REPLY_YET :
					case LEVEL_CONNECTING_SERVER_REPLIED :
					case LEVEL_WAITING_FOR_USER_INPUT :
						EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("Home", "Connection", "Fail", 0L).build());
						break;
					default :
						break;
				}
			}

			this.connectionLevel = connectionLevel;
		}
	}

	/**
	 * Rechecks the active network. A usable one restores the text and switch from protectedFlag;
	 * none sets noNetwork and forces the switch off.
	 */
	final void updateConnectionStatus() {
		ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		if (networkInfo != null && networkInfo.isAvailable() && networkInfo.isConnected()) {
			noNetwork = false;

			if (protectedFlag) {
				connectionText.setText(R.string.protected_now);
				rotatingSwitch.turnOnSilently();
			} else {
				connectionText.setText(R.string.not_protected);
				rotatingSwitch.turnOffSilently();
			}
		} else {
			noNetwork = true;
			connectionText.setText("No network");
			rotatingSwitch.turnOffSilently();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		noNetwork = false;
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Undoes the registrations made in onCreateView; the receiver is removed from the same base
	 * context it was added to.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		getActivity().getBaseContext().unregisterReceiver(connectivityReceiver);
		OpenVPN.removeStateListener(this);

		ViewRecycler.recycle(rootLayout);
	}

	/**
	 * Binds every view and listener, then registers for VPN state and network broadcasts.
	 * updateConnectionStatus runs before the share check so that noNetwork is current.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.home, container, false);
		rootLayout = (FrameLayout) view.findViewById(R.id.rootLayout);
		rootLayout.setOnClickListener(new RootClickListener(this));
		toolTipLayout = (RelativeLayout) view.findViewById(R.id.toolTipLayout);

		// toolTipLayout is set to null once removed, as TutorialOkListener also does, so a null
		// field means the tooltip is gone.
		if (savedInstanceState != null || (PreferenceManager.getDefaultSharedPreferences(getActivity())).getBoolean("tutorial_accepted", false)) {
			// Hide the tooltip directly if this is not the first time.
			toolTipLayout.removeAllViews();
			rootLayout.removeView(toolTipLayout);
			toolTipLayout = null;
		} else {
			toolTipLayout.setOnClickListener(new ToolTipClickListener(this));
			toolTipButton = (Button) view.findViewById(R.id.toolTipButton);
			toolTipButton.setOnClickListener(new TutorialOkListener(this));
		}

		rotatingSwitch = (RotatingSwitchView) view.findViewById(R.id.rotatingSwitch);
		rotatingSwitch.setOnSwitchListener(this);
		connectionText = (TextViewCustomFont) view.findViewById(R.id.connectionTextView);

		statusLed = (ImageView) view.findViewById(R.id.statusLed);
		statusLed.setImageResource(R.drawable.status_led_off);

		background = (ImageView) view.findViewById(R.id.background);
		backgroundRepeat = (ImageView) view.findViewById(R.id.backgroundRepeat);

		connectionButtonOn = (Button) view.findViewById(R.id.connectionButtonOn);
		connectionButtonOn.setOnClickListener(this);
		connectionButtonOff = (Button) view.findViewById(R.id.connectionButtonOff);
		connectionButtonOff.setOnClickListener(this);

		// The layout listener stays registered and runs after every layout of this view tree.
		ViewTreeObserver backgroundViewTreeObserver = view.getViewTreeObserver();

		if (backgroundViewTreeObserver.isAlive()) {
			backgroundViewTreeObserver.addOnGlobalLayoutListener(new BackgroundLayoutListener2(this));
		}

		OpenVPN.addStateListener(this);
		// Receive changes in network state.
		getActivity().getBaseContext().registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		updateConnectionStatus();

		// Ask the user to share on Facebook after a number of launches.
		if (!noNetwork && getActivity() != null) {
			// Only launches that have a network and an available share dialog are counted.
			MainActivity mainActivity = ((MainActivity) getActivity());

			if (FacebookDialog.canPresentShareDialog(mainActivity.getApplicationContext(), ShareDialogFeature.SHARE_DIALOG)) {
				/*
				 * The share counter takes one of the following values:
				 * 0: Initial value (notification shown 0 times).
				 * 1: When notification has been shown once.
				 * 2: When notification has been shown twice.
				 */
				int shareCounter = mainActivity.preferences.getInt("share_counter", 0);
				// Worked trace: at share counter 0 the launch counter goes from 0 to 1 to 2, and
				// the third counted launch shows the dialog, resets the launch counter to 0 and
				// sets the share counter to 1. Five more increments then reach 5, and the next
				// launch shows it again and sets the share counter to 2, after which it never
				// shows. Having shared also stops it.
				int launchCounter = mainActivity.preferences.getInt("launch_counter", 0);
				boolean displayShareDialog = false;
				SharedPreferences.Editor edit = mainActivity.preferences.edit();

				if (shareCounter > 1 || mainActivity.preferences.getBoolean("shared", false)) {
					// Do nothing.
				} else {
					if (shareCounter == 1) {
						// Display the dialog a second time if the user has not shared yet.
						// Make a certain number of launches before showing the dialog for the second time.
						if (launchCounter > 4) {
							launchCounter = 0;
							edit.putInt("launch_counter", launchCounter);
							edit.putInt("share_counter", ++shareCounter);
							displayShareDialog = true;
						} else {
							launchCounter++;
							edit.putInt("launch_counter", launchCounter);
						}
					} else if (shareCounter == 0) {
						// Make a certain number of launches before showing the dialog for the first time.
						if (launchCounter > 1) {
							launchCounter = 0;
							edit.putInt("launch_counter", launchCounter);
							edit.putInt("share_counter", ++shareCounter);
							displayShareDialog = true;
						} else {
							launchCounter++;
							edit.putInt("launch_counter", launchCounter);
						}
					} else {
						displayShareDialog = true;
					}
				}

				// commit writes synchronously, so the counters are stored before the dialog opens.
				edit.commit();

				if (displayShareDialog) {
					mainActivity.showShareDialog();
				}
			}
		}

		return view;
	}
}
