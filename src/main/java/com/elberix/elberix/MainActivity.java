/*
 * Hosts the three tab fragments and sets up services the whole app uses. It gives BartApi the
 * application context and the default preferences, binds the VPN service for its lifetime, and
 * creates the Play Games, Analytics and Facebook helpers. Lifecycle calls and activity results are
 * passed on to the Facebook helper. Fragments call back through the public methods and fields to
 * start profiles, switch tabs, sign in or share. Status replies from BartApi can open a purchase
 * popup once per start. The share popup, the session callback and the feed dialog lead to
 * postFeedStory and showThankYouMessage.
 */
package com.elberix.elberix;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.elberix.elberix.home.HomeFragment;
import com.elberix.elberix.home.ServerListFragment;
import com.elberix.elberix.home.SettingsFragment;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.WebDialog;
import com.google.android.gms.games.PlayGames;

import de.blinkt.openvpn.core.OpenVpnService;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Main screen: Home, Servers and Settings tabs over a pager. A fresh start opens StartActivity
 * first and closes when it does not return RESULT_OK.
 */
public class MainActivity extends Activity implements ApiListener, Session.StatusCallback {

    /**
     * Lets the StartActivity result be told apart from the Facebook results that also pass through
     * onActivityResult.
     */
    static final int START_REQUEST = 1;

    /**
     * True between onStart and onStop. It is static, so other code can check whether this screen
     * is visible without holding a reference to it.
     */
    public static boolean started;
    public static com.google.analytics.tracking.android.EasyTracker tracker;

    public SharedPreferences preferences;
    public OpenVpnService vpnService;
    /**
     * Maps a chosen key to a fragment manager tag for getFragmentByTag; nothing in this class adds
     * entries.
     */
    public HashMap<String, String> fragmentTags = new HashMap<String, String>();
    public PlayGames achievements;
    public UiLifecycleHelper uiHelper;
    /**
     * When true, call() posts the feed story as soon as the session is open; postFeedStory clears
     * the flag.
     */
    public boolean pendingFeedPost;
    public WebDialog feedDialog;

    private VpnServiceConnection vpnConnection;
    // The purchase is offered once per start.
    private boolean purchaseOffered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The singleton gets the application context, not this activity, so it does not keep a
        // destroyed activity alive.
        BartApi.getInstance().context = getApplicationContext();
        BartApi.getInstance().prefs = preferences;
        BartApi.getInstance().addListener(this);
        achievements = new PlayGames(this);
        tracker = com.google.analytics.tracking.android.EasyTracker.getInstance(this);
        uiHelper = new UiLifecycleHelper(this, this);

        setContentView(R.layout.activity_main);
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        TabPagerAdapter adapter = new TabPagerAdapter(this, pager);
        adapter.addTab(actionBar.newTab().setText(R.string.tab_home), HomeFragment.class);
        adapter.addTab(actionBar.newTab().setText(R.string.tab_servers), ServerListFragment.class);
        adapter.addTab(actionBar.newTab().setText(R.string.tab_settings), SettingsFragment.class);
        // A limit of 2 keeps both neighbours of any page alive, so all three tab fragments stay
        // created.
        pager.setOffscreenPageLimit(2);

        vpnConnection = new VpnServiceConnection(this);
        // Bound here and unbound in onDestroy, so the service connection lasts exactly as long as
        // the activity.
        bindService(new Intent(this, OpenVpnService.class), vpnConnection, BIND_AUTO_CREATE);

        // Only on a fresh start; after recreation StartActivity is not shown again.
        if (savedInstanceState == null) {
            startActivityForResult(new Intent(this, StartActivity.class), START_REQUEST);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK closes this screen, including the user backing out; the
        // result is still handed on below.
        if (requestCode == START_REQUEST && resultCode != RESULT_OK) {
            finish();
        }
        // Every result goes to the Facebook helper as well, so its login and dialog flows can
        // finish.
        uiHelper.onActivityResult(requestCode, resultCode, data, new NativeDialogCallback(this));
    }

    @Override
    public void onStart() {
        super.onStart();
        com.google.analytics.tracking.android.EasyTracker.getInstance(this).activityStart(this);
        started = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        com.google.analytics.tracking.android.EasyTracker.getInstance(this).activityStop();
        started = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        uiHelper.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        uiHelper.onPause();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        uiHelper.onDestroy();
        // Removing the listener and unbinding make sure neither the singleton nor the service
        // keeps referring to a destroyed activity.
        BartApi.getInstance().removeListener(this);
        unbindService(vpnConnection);
    }

    // Status replies: with no time left, offer the purchase.
    @Override
    public void onResponse(JSONObject json, String requestUrl, String appVersion) {
        // Four guards must all hold. For example, remaining time 0 on the first status reply shows
        // the popup, while a second reply with 0 shows nothing because purchaseOffered is now
        // true.
        if (!purchaseOffered && !isFinishing() && requestUrl.equals("https://api.service.example/api/status")
                && BartApi.getInstance().getRemainingTime() <= 0) {
            purchaseOffered = true;
            PopupDialog dialog = new PopupDialog(this);
            dialog.setTitle(getString(R.string.buy_popup_title));
            dialog.setSummary(getString(R.string.buy_popup_summary));
            dialog.setImage(R.drawable.elberix_icon_licence_end);
            dialog.listener = new BuyBartAction(this);
            dialog.setLaterButtonText();
            // Cancelling the popup goes to DialogCancelListener instead of simply closing the
            // dialog.
            dialog.setOnCancelListener(new DialogCancelListener(this));
            dialog.show();
        }
    }

    // Facebook session changes: a feed story waiting for a session is posted once it opens.
    @Override
    public void call(Session session, SessionState state, Exception exception) {
        // Every session change arrives here. A closing or failed session leaves pendingFeedPost
        // set for a later open.
        if (session.isOpened() && pendingFeedPost) {
            postFeedStory();
        }
    }

    public void launchVpnProfile(VPNProfile profile) {
        // Only the uuid string travels in the intent, not the profile object itself.
        startService(new Intent(this, OpenVpnService.class).putExtra("de.blinkt.openvpn.profileUUID",
                profile.uuid.toString()));
    }

    public void selectTab(int index) {
        getActionBar().setSelectedNavigationItem(index);
    }

    public void setTabIcon(int resId) {
        // Always tab index 2, which is the Settings tab as added in onCreate.
        getActionBar().getTabAt(2).setIcon(resId);
    }

    public Fragment getFragmentByTag(String key) {
        // Two lookups, first key to tag and then tag to fragment; the result is null when no
        // fragment has that tag.
        return getFragmentManager().findFragmentByTag(fragmentTags.get(key));
    }

    public boolean isSignedIn() {
        return achievements.isSignedIn();
    }

    public void signIn() {
        achievements.signIn();
    }

    public void signOut() {
        achievements.signOut();
    }

    public void showShareDialog() {
        PopupDialog dialog = new PopupDialog(this);
        dialog.setTitle(getString(R.string.share_popup_title));
        dialog.setSummary(getString(R.string.share_popup_summary));
        dialog.listener = new FacebookShareHandler(this);
        dialog.setOnCancelListener(new FacebookCancelListener(this));
        dialog.show();
    }

    public void postFeedStory() {
        Bundle params = new Bundle();
        params.putString("name", getString(R.string.app_name));
        params.putString("link", "https://play.google.com/store/apps/details?id=com.elberix.elberix");
        // Uses whichever Facebook session is active at the time; the dialog's outcome goes to
        // FeedDialogListener.
        feedDialog = new WebDialog.FeedDialogBuilder(this, Session.getActiveSession(), params)
                .setOnCompleteListener(new FeedDialogListener(this)).build();
        feedDialog.show();
        // Cleared once the dialog is shown, so a later session change does not open a second
        // dialog.
        pendingFeedPost = false;
    }

    public void showThankYouMessage(String id) {
        Toast.makeText(this, R.string.facebook_sharing_complete, Toast.LENGTH_LONG).show();
        BartApi.getInstance().facebookShare(id);
        // commit() writes synchronously, so "shared" is on disk before this returns.
        preferences.edit().putBoolean("shared", true).commit();
    }

    public void showCancelledMessage() {
        Toast.makeText(this, R.string.facebook_sharing_cancelled, Toast.LENGTH_SHORT).show();
    }

    public void showPublishOrFeedDialogError(Exception e) {
        // The exception is not shown; the user only sees a short failure toast.
        Toast.makeText(this, R.string.facebook_sharing_failed, Toast.LENGTH_SHORT).show();
    }
}
