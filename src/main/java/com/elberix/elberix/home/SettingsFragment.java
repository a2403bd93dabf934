/*
 * Shows the settings preference screen above a header that has an activation banner with a timer,
 * a background image and a tooltip popup. In onCreate it registers itself with the BartApi
 * singleton, registers a NetworkChangeReceiver that shares the offline flag, and listens for
 * shared-preference changes; onDestroy removes the first two. onResponse tells BartApi results
 * apart by endpoint URL: registration triggers a status request, and status refreshes the banner,
 * may post an expiry notification and show the tooltip, then rechecks the promotion hint.
 * Preference clicks are routed by key to activities, MainActivity dialogs and analytics events.
 */
package com.elberix.elberix.home;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elberix.elberix.AboutActivity;
import com.elberix.elberix.ActivateActivity;
import com.elberix.elberix.ApiListener;
import com.elberix.elberix.BartApi;
import com.elberix.elberix.BuyBartActivity;
import com.elberix.elberix.MainActivity;
import com.elberix.elberix.R;
import com.elberix.elberix.TimerView;
import com.elberix.elberix.ViewRecycler;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.util.HashSet;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object serves as the listener for dialog buttons, shared-preference changes, preference
 * clicks, banner taps and BartApi responses.
 */
public class SettingsFragment extends PreferenceFragment implements DialogInterface.OnClickListener, SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener, View.OnClickListener, ApiListener {

    /**
     * Stays null until onCreateView, and updateActivationView checks it, so refresh calls that
     * come before the view exists do nothing.
     */
    private RelativeLayout activatedLayout = null;
    private TextView activationText;
    private TimerView activationTimer;
    private ImageView activatedIcon;
    private FrameLayout rootLayout;
    private Button okButton;
    private Button cancelButton;
    /**
     * Package-private so that BackgroundLayoutListener can reload the image into it.
     */
    ImageView background;
    // True while no network connection is available
    boolean offline = false;

    /**
     * Created at field initialisation with this fragment. It is registered in onCreate and
     * unregistered in onDestroy, so it lives as long as the fragment, not the view.
     */
    private BroadcastReceiver networkReceiver = new NetworkChangeReceiver(this);

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Registers on a fresh start and on restore from saved state, as onDestroy removes it.
        // onActivityCreated repeats the call on a fresh start; the API keeps one entry each.
        BartApi.getInstance().addListener(this);

        // Uses the application context, and onDestroy unregisters through that same context.
        // onReceive may run before onCreateView has set the views, which updateActivationView
        // tolerates.
        getActivity().getApplicationContext().registerReceiver(networkReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // The preferences must be inflated before the findPreference calls below; otherwise those
        // calls return null and the listener setup throws.
        addPreferencesFromResource(R.xml.general_settings);

        // Only the dialog onClick uses this object.
        vpnApi = new de.blinkt.openvpn.api.ExternalAppDatabase(getActivity());

        // Every key listed here must exist in general_settings, and each click comes back to
        // onPreferenceClick.
        findPreference("serialkey").setOnPreferenceClickListener(this);
        findPreference("buybart").setOnPreferenceClickListener(this);
        findPreference("sendlogs").setOnPreferenceClickListener(this);
        findPreference("netchangereconnect").setOnPreferenceClickListener(this);
        findPreference("restartvpnonboot").setOnPreferenceClickListener(this);
        findPreference("screenoff").setOnPreferenceClickListener(this);
        findPreference("achievements_log_in").setOnPreferenceClickListener(this);
        findPreference("achievements_board").setOnPreferenceClickListener(this);
        findPreference("achievements_settings").setOnPreferenceClickListener(this);
        findPreference("rateongoogleplay").setOnPreferenceClickListener(this);
        findPreference("openfacebook").setOnPreferenceClickListener(this);
        findPreference("shareviafacebook").setOnPreferenceClickListener(this);
        findPreference("opengoogleplus").setOnPreferenceClickListener(this);
        findPreference("daysforfree").setOnPreferenceClickListener(this);
        findPreference("about").setOnPreferenceClickListener(this);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // After this, any preference change re-runs updateActivationView through
        // onSharedPreferenceChanged.
        prefs.registerOnSharedPreferenceChangeListener(this);

    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);
        // A null bundle means a fresh start, not a restore from saved state.
        if (bundle == null) {
            BartApi.getInstance().addListener(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching from the API and the receiver stops callbacks from reaching the fragment after
        // it is destroyed.
        BartApi.getInstance().removeListener(this);
        getActivity().getApplicationContext().unregisterReceiver(networkReceiver);
        ViewRecycler.recycle(rootLayout);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.settings, root, false);
        rootLayout = (FrameLayout) view.findViewById(R.id.rootLayout);
        Log.i("TAG", getTag());
        activationText = (TextView) view.findViewById(R.id.activation);
        activationTimer = (TimerView) view.findViewById(R.id.activationStatusText);
        activatedLayout = (RelativeLayout) view.findViewById(R.id.activatedLayout);
        toolTipLayout = (RelativeLayout) view.findViewById(R.id.toolTipLayout);
        okButton = (Button) view.findViewById(R.id.okButton);
        cancelButton = (Button) view.findViewById(R.id.cancelButton);
        // Both popup buttons hide toolTipLayout; the OK button also opens the purchase screen.
        okButton.setOnClickListener(new WinPopupOkListener(this));
        cancelButton.setOnClickListener(new WinPopupCancelListener(this));
        activatedLayout.setOnClickListener(this);
        activatedIcon = (ImageView) view.findViewById(R.id.activatedIcon);
        background = (ImageView) view.findViewById(R.id.background);
        // Sets the first banner state from the current offline flag and BartApi activation.
        updateActivationView();
        ViewTreeObserver vto = view.getViewTreeObserver();
        // Listeners can only be added to a live observer. The background is then reloaded on every
        // layout pass, keyed by activity class and orientation.
        if (vto.isAlive()) {
            vto.addOnGlobalLayoutListener(new BackgroundLayoutListener(this));
        }
        // The promotion hint is checked again each time the view is created.
        updatePromotion();
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        // The host must be a MainActivity, or the cast throws. The recorded tag lets code look
        // this fragment up through getFragmentByTag("SETTINGS_TAG"), as the sign-out branch of
        // onPreferenceClick does.
        MainActivity mainActivity = (MainActivity)activity;
        String tag = getTag();
        mainActivity.fragmentTags.put("SETTINGS_TAG", tag);
        super.onAttach(activity);
    }

    public final void showSignInSummary() {
        // Puts back the sign-in prompt after a sign-out.
        findPreference("achievements_log_in").setSummary("Sign In");
    }

    final void updateActivationView() {
        // Does nothing unless the fragment is attached and its views exist. It is called from the
        // network receiver, preference changes and status responses, any of which can arrive at
        // those times.
        if (isAdded() && getActivity() != null && getResources() != null && activatedLayout != null) {

            // There are three states: online and activated (green), online and not activated
            // (red), and offline (red with no-network text). Offline overrides activation.
            if (offline == false) {
                if (getActivity() == null) return;
                if (BartApi.getInstance().activated) {
                    activatedLayout.setBackgroundColor(getResources().getColor(R.color.green));
                    activatedIcon.setImageResource(R.drawable.ic_activated);
                    activationText.setText(R.string.activated);
                    activationText.setTextColor(
                            getResources().getColor(R.color.green_text));
                    activationTimer.setTextColor(
                            getResources().getColor(R.color.green_text));
                } else {
                    activatedLayout.setBackgroundColor(getResources().getColor(R.color.red));
                    activatedIcon.setImageResource(R.drawable.ic_not_activated);
                    activationText.setText(R.string.not_activated);
                    activationText.setTextColor(getResources().getColor(R.color.white));
                    activationTimer.setTextColor(
                            getResources().getColor(R.color.red_text));

                }
            } else {
                activatedLayout.setBackgroundColor(getResources().getColor(R.color.red));
                activatedIcon.setImageResource(R.drawable.ic_not_activated);
                activationText.setText(R.string.no_network);
                activationText.setTextColor(getResources().getColor(R.color.white));
                activationTimer.setTextColor(
                        getResources().getColor(R.color.red_text));
            }

            // The timer only updates while online.
            if (!offline) {
                activationTimer.setUpdateEnabled(true);
            } else {
                activationTimer.setUpdateEnabled(false);
            }
        }
    }

    // Shows the special-offer hint when at most two days of access are left and it was not seen yet
    private void updatePromotion() {
        // toDays truncates, so 2 days 23 hours gives 2 and the hint can show, while 3 days gives 3
        // and the method returns early.
        long remaining = BartApi.getInstance().getRemainingTime();
        if (getActivity() == null) return;
        // With more than two whole days left, the seen flag is cleared so the hint can appear
        // again when time next runs low.
        if (TimeUnit.MILLISECONDS.toDays(remaining) > 2 &&
                PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("PROMOTION_CHECKED", false)) {
            PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("PROMOTION_CHECKED", false).commit();
        }
        if (TimeUnit.MILLISECONDS.toDays(remaining) > 2 || PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("PROMOTION_CHECKED", false)) {
            return;
        }
        ((MainActivity)getActivity()).setTabIcon(R.drawable.tab_settings_icon_info);
        // Shows the info icon and the offer summary; tapping buy in onPreferenceClick reverts
        // both.
        findPreference("buybart").setIcon(R.drawable.ic_buy_info);
        findPreference("buybart").setSummary("Buy SafeTunnel - special offers");
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        // A click while detached is consumed without doing anything.
        if (getActivity() == null) {
            return true;
        }

        // Tapping buy marks the promotion as seen and restores the normal tab icon, preference
        // icon and summary, undoing updatePromotion.
        if (preference.getKey().equals("buybart")) {
            if (getActivity() != null) {
                ((MainActivity) getActivity()).setTabIcon(R.drawable.tab_settings_icon);
                findPreference("buybart").setIcon(R.drawable.ic_buy);
                findPreference("buybart").setSummary("Buy SafeTunnel");
                PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putBoolean("PROMOTION_CHECKED", true).commit();
            }
            Intent intent = new Intent(getActivity(), BuyBartActivity.class);
            intent.putExtra("fromScreen", "settingsFragment");
            startActivity(intent);
            EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("Settings", "tapBuyBart", "", 0L).build());
        } else if (preference.getKey().equals("serialkey")) {
            Intent intent = new Intent(getActivity(), ActivateActivity.class);
            intent.putExtra("fromScreen", "settingsFragment");
            startActivity(intent);
            EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("Settings", "tapActivate", "", 0L).build());
        } else if (preference.getKey().equals("sendlogs")) {
            BartApi.getInstance().clientLog();
            EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("Settings", "tapSendLogs", "", 0L).build());
        } else if (preference.getKey().equals("netchangereconnect")) {
            // Sends the switch's current checked state to analytics as On or Off.
            SwitchPreference net = (SwitchPreference)preference;
            if (net.isChecked()) {
                EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("Settings", "tapReconnectOnNetworkChange", "On", 0L).build());
            } else {
                EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("Settings", "tapReconnectOnNetworkChange", "Off", 0L).build());
            }
        } else if (preference.getKey().equals("restartvpnonboot")) {
            SwitchPreference boot = (SwitchPreference)preference;
            if (boot.isChecked()) {
                EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("Settings", "tapReconnectOnSystemReboot", "On", 0L).build());
            } else {
                EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("Settings", "tapReconnectOnSystemReboot", "Off", 0L).build());
            }
        } else if (preference.getKey().equals("screenoff")) {
            // Follows the same pattern for the screen-off switch and reuses the variable name
            // boot.
            SwitchPreference boot = (SwitchPreference)preference;
            if (boot.isChecked()) {
                EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("Settings", "tapPauseConnectionAfterScreen", "On", 0L).build());
            } else {
                EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("Settings", "tapPauseConnectionAfterScreen", "Off", 0L).build());
            }
        } else if (preference.getKey().equals("shareviafacebook")) {
            EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("Settings", "tapShareViaFacebook", "", 0L).build());
            ((MainActivity) getActivity()).showShareDialog();
        } else if (preference.getKey().equals("daysforfree")) {
            EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("Settings", "tapDaysForFree", "", 0L).build());
            ((MainActivity) getActivity()).showShareDialog();
        } else if (preference.getKey().equals("openfacebook")) {
            EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("Settings", "tapOpenFacebook", "", 0L).build());
            try {
                // getPackageInfo throws when the Facebook app is not installed. Any exception,
                // including one from starting the app URI, falls back to opening the web page.
                getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0);
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("fb://profile/100000000000000")));
            } catch (Exception e) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/ExampleVpnPage")));
            }
        } else if (preference.getKey().equals("rateongoogleplay")) {
            EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("Settings", "tapRateOnGooglePlay", "", 0L).build());
            final String appPackageName = getActivity().getPackageName();
            // A market: URI needs a store app; without one, startActivity throws
            // ActivityNotFoundException and a toast is shown instead.
            Uri uri = Uri.parse("market://details?id=" + appPackageName);
            Intent goToMarket = new Intent( Intent.ACTION_VIEW, uri );
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                Toast.makeText( getActivity(), " unable to find market app", Toast.LENGTH_LONG ).show();
            }
        } else if (preference.getKey().equals("opengoogleplus")) {
            EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("Settings", "tapOpenGooglePlus", "", 0L).build());
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://plus.google.com/100000000000000000000/posts"));
            startActivity(intent);
        } else if (preference.getKey().equals("about")) {
            EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("Settings", "tapOpenAbout", "",  0L).build());
            Intent intent = new Intent(getActivity(), AboutActivity.class);
            startActivity(intent);
        } else if (preference.getKey().equals("achievements_log_in")) {
            // Toggles sign-in: a signed-in user is signed out, otherwise sign-in starts.
            MainActivity mainActivity = (MainActivity) getActivity();
            if (mainActivity.isSignedIn()) {
                mainActivity.signOut();
                // Finds the settings fragment through the tag recorded in onAttach before
                // resetting its summary.
                if (mainActivity.getFragmentByTag("SETTINGS_TAG") != null) {
                    ((SettingsFragment)mainActivity.getFragmentByTag("SETTINGS_TAG")).showSignInSummary();
                }
            } else {
                mainActivity.signIn();
            }
        } else if (preference.getKey().equals("achievements_board")) {
            ((MainActivity) getActivity()).achievements.showBoard();
        } else if (preference.getKey().equals("achievements_settings")) {
            ((MainActivity) getActivity()).achievements.showSettings();
        }
        // Returns true for every key, including unmatched ones, so each click is reported as
        // handled.
        return true;
    }

    @Override
    public void setUserVisibleHint (boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser == false) return;
        // The toast appears only when the tab becomes visible while online, with at most one whole
        // minute left. For example, 90 seconds gives toMinutes 1, which is not above 1, so the
        // toast shows; 2 minutes returns early.
        long remaining = BartApi.getInstance().getRemainingTime();
        if (TimeUnit.MILLISECONDS.toMinutes(remaining) > 1) return;
        if (offline == true) {
            return;
        }

        Toast toast = Toast.makeText(getActivity().getApplicationContext(), R.string.license_expired_toast, Toast.LENGTH_SHORT );
        // A text toast may have no view (for apps targeting API 30 on, and under Robolectric).
        if (toast.getView() != null) toast.getView().setBackgroundColor(getResources().getColor(R.color.button_gray));
        toast.show();
    }

    private de.blinkt.openvpn.api.ExternalAppDatabase vpnApi;

    /**
     * Package-private so the popup button listeners can hide it.
     */
    RelativeLayout toolTipLayout;

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            vpnApi.setAllowedApps(new HashSet());
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every changed key triggers a refresh, whatever it is.
        updateActivationView();
    }

    @Override
    public final void onResponse (JSONObject response, String path, String tag) {
        String url = "https://api.service.example/api/registerhardware";
        if (path.equals(url)) {
            // A registration response starts a status request, whose response comes back to the
            // status branch below.
            BartApi.getInstance().getStatus();
        }

        url = "https://api.service.example/api/status";
        if (path.equals(url)) {
            updateActivationView();
            long remaining = BartApi.getInstance().getRemainingTime();
            // The threshold is one whole day or less. For example, 1 day 20 hours truncates to 1
            // and notifies; a value of 0 or below picks the expired title.
            if (TimeUnit.MILLISECONDS.toDays(remaining) <= 1) {
                // When offline, both the notification and the tooltip are skipped.
                if (offline == false) {
                    Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getActivity());
                    mBuilder.setSmallIcon(R.drawable.elberix_icon_licence_end);
                    mBuilder.setSound(soundUri);
                    if (BartApi.getInstance().trial) {
                        if (remaining <= 0) {
                            mBuilder.setContentTitle("Free Trial expired");
                        } else {
                            mBuilder.setContentTitle("Free Trial coming to end");
                        }
                        mBuilder.setContentText("Click here to upgrade to Premium");
                    } else {
                        if (remaining <= 0) {
                            mBuilder.setContentTitle("Premium access expired");
                        } else {
                            mBuilder.setContentTitle("Premium access coming to end");
                        }
                        mBuilder.setContentText("Click here to buy a new plan");
                    }
                    // The tooltip appears together with the notification and stays until a popup
                    // button hides it.
                    toolTipLayout.setVisibility(View.VISIBLE);
                    Intent resultIntent = new Intent(getActivity(), BuyBartActivity.class);
                    // These flags bring an existing BuyBartActivity forward instead of stacking a
                    // new one.
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    PendingIntent resultPendingIntent =
                            PendingIntent.getActivity(
                                    getActivity(),
                                    0,
                                    resultIntent,
                                    0
                            );
                    mBuilder.setContentIntent(resultPendingIntent);
                    NotificationManager mNotificationManager = (NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                    // A fixed id of 0 means each later status response replaces this notification
                    // instead of adding another.
                    mNotificationManager.notify(0, mBuilder.getNotification());
                }
            }
            // The promotion hint is rechecked after a status response, since the remaining time
            // may have changed.
            updatePromotion();
        }

        url = "https://api.service.example/api/clientlog";
        if (path.equals(url)) {
            try {
                // A case_id disables Send logs and shows the id as the summary; a response without
                // one changes nothing.
                if (response.has("case_id")) {
                    findPreference("sendlogs").setEnabled(false);
                    findPreference("sendlogs").setSummary("CASE ID: " + response.getString("case_id"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        url = "https://api.service.example/api/facebookshare";
        if (path.equals(url)) {
            boolean shareOk = false;
            try {
                // Only a status of "OK" passes. A missing status, any other value, or a JSON error
                // counts as failure and shows the already-shared message.
                if (response.has("status") && response.getString("status").equals("OK")) {
                    shareOk = true;
                } else {
                    shareOk = false;
                }
            } catch (JSONException e) {
                shareOk = false;
            }

            if (shareOk) {
                EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("FacebookShare", "Verification", "Passed", 0L).build());
                Toast.makeText(getActivity().getApplicationContext(), R.string.facebook_sharing_complete, Toast.LENGTH_LONG).show();
            } else {
                EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("FacebookShare", "Verification", "Failed", 0L).build());
                Toast.makeText(getActivity().getApplicationContext(), R.string.facebook_already_shared, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Banner taps are ignored while offline.
        if (view.getId() == activatedLayout.getId() && offline == false) {
            Intent intent = new Intent(getActivity(), ActivateActivity.class);
            long remaining = BartApi.getInstance().getRemainingTime();
            // With one whole day or less left, the tap opens purchase instead of activation, using
            // the same threshold as the expiry notification.
            if (TimeUnit.MILLISECONDS.toDays(remaining) <= 1) {
                intent = new Intent(getActivity(), BuyBartActivity.class);
            }
            intent.putExtra("fromScreen", "settingsFragment");
            startActivity(intent);
            EasyTracker.getInstance(getActivity()).send(MapBuilder.createEvent("Settings", "tapNotActivated", "", 0L).build());
        }
    }
}
