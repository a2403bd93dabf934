/*
 * Start screen with activate, buy and trial buttons over a town background, crossed by a plane and
 * two clouds. A StartReceiver for connectivity changes is registered on the application context in
 * onCreate and unregistered in onDestroy. updateConnectionState fades and enables the activate and
 * buy buttons only while a network is connected. The fly animations are rebuilt on every window
 * focus change, each with a random side, height and duration. A returned result carrying an
 * "activated" extra is passed on and ends this activity.
 */
package com.elberix.elberix;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.facebook.AppEventsLogger;

public class StartActivity extends Activity {

    /**
     * One instance of each animation is shared by every button it is set on, so a single start()
     * call fades them all together.
     */
    Animation fadeInAnimation;
    Animation fadeOutAnimation;

    private ImageView backgroundView;
    private BroadcastReceiver connectivityReceiver = new StartReceiver(this);
    /**
     * Starts false, so the first connected check after creation does not register the hardware.
     */
    boolean wasOffline = false;

    Button activateButton;
    Button buyButton;
    Button trialButton;

    private ImageView planeView;

    private ImageView cloudRightView;
    private ImageView cloudRight2View;

    // Fades the buttons in or out depending on whether a network connection is available.
    static void updateConnectionState(StartActivity activity) {
        // The device registers again only on an offline-to-online change. The trial button is never
        // disabled here, and it fades in only if it isn't already fully opaque.
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (activeNetworkInfo != null && activeNetworkInfo.isAvailable() && activeNetworkInfo.isConnected()) {
            if (activity.wasOffline) {
                BartApi.getInstance().registerHardware();
            }
            activity.wasOffline = false;
            if (activity.trialButton.getAlpha() == 1.0f) {
                activity.trialButton.setAnimation(null);
            } else {
                activity.trialButton.setAnimation(activity.fadeInAnimation);
            }
            activity.activateButton.setAnimation(activity.fadeInAnimation);
            activity.activateButton.setEnabled(true);
            activity.buyButton.setAnimation(activity.fadeInAnimation);
            activity.buyButton.setEnabled(true);
            activity.fadeOutAnimation.setFillAfter(true);
            activity.fadeInAnimation.start();
        } else {
            // Remembered so the next connected broadcast registers the device again.
            activity.wasOffline = true;
            activity.activateButton.setAnimation(activity.fadeOutAnimation);
            activity.activateButton.setEnabled(false);
            activity.buyButton.setAnimation(activity.fadeOutAnimation);
            activity.buyButton.setEnabled(false);
            activity.fadeOutAnimation.setFillAfter(true);
            activity.fadeOutAnimation.start();
        }
    }

    /**
     * Builds a horizontal TranslateAnimation across the whole screen width at a random height. The
     * view must already be laid out, since its width and height set the start and end offsets and
     * the vertical room. The y offset lies between floorRatio of the screen height and ceilRatio
     * of it minus the view height. For example, a 1000 px screen, a 100 px view and 0.4/0.7 give y
     * between 400 and 600.
     */
    public final android.view.animation.Animation createFlyAnimation(ImageView view, long minDuration, long maxDuration,
                                                               float floorRatio, float ceilRatio, int resFor1, int resFor2, boolean loop) {
        Display display = getWindowManager().getDefaultDisplay();

        Point size = new Point();
        display.getSize(size);
        android.view.animation.Animation leftToRightAnim;
        // Each direction has even odds and also picks the image: resFor1 for left-to-right and
        // resFor2 for right-to-left.
        boolean leftToRight = Math.random() < 0.5d;
        size.y = (int) (floorRatio * size.y + Math.random()
                * (size.y - view.getHeight() - floorRatio * size.y - size.y * (1 - ceilRatio)));
        if (leftToRight) {
            view.setImageResource(resFor1);
            // Starts one view width off the left edge and ends at the right edge, keeping y fixed.
            leftToRightAnim = new TranslateAnimation(-view.getWidth(), size.x, size.y, size.y);
        } else {
            view.setImageResource(resFor2);
            leftToRightAnim = new TranslateAnimation(size.x, -view.getWidth(), size.y, size.y);
        }
        // The duration is uniform between the two bounds, for example 12000 to 15000 ms for the
        // plane.
        leftToRightAnim.setDuration((long) (minDuration + Math.random() * (maxDuration - minDuration)));
        if (loop) {
            // The listener receives the same arguments this call was given.
            leftToRightAnim.setAnimationListener(new SwitchAnimationListener(this, view, minDuration, maxDuration,
                    floorRatio, ceilRatio, resFor1, resFor2, loop));
        }
        return leftToRightAnim;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The action bar feature has to be requested before setContentView. The bar is then
        // hidden, so getActionBar() is non-null but not shown.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);

        setContentView(R.layout.activity_start);

        getActionBar().hide();

        fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
        fadeInAnimation.setDuration(1000);

        fadeOutAnimation = new AlphaAnimation(1.0f, 0.0f);
        fadeOutAnimation.setDuration(1000);

        FrameLayout animationFrameLayout = (FrameLayout) findViewById(R.id.animationFrameLayout);

        backgroundView = (ImageView) findViewById(R.id.backgroundImageView);
        // The BitmapLoader key is the class name plus the current orientation value, so portrait
        // (1) and landscape (2) get separate keys.
        backgroundView.setImageDrawable(BitmapLoader.loadDrawable(getResources(), backgroundView, R.drawable.town, this
                .getClass().getName()
                + getResources().getConfiguration().orientation, Bitmap.Config.ARGB_4444, true));

        // The plane and cloud views are created in code with wrap-content size. Their sizes are
        // known only after layout, and createFlyAnimation reads them.
        planeView = new ImageView(this);
        animationFrameLayout.addView(planeView);
        planeView.setImageResource(R.drawable.plane);

        android.widget.FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        planeView.setLayoutParams(params);

        cloudRightView = new ImageView(this);
        animationFrameLayout.addView(cloudRightView);
        cloudRightView.setImageResource(R.drawable.cloud_right);

        FrameLayout.LayoutParams params1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        cloudRightView.setLayoutParams(params1);

        cloudRight2View = new ImageView(this);
        animationFrameLayout.addView(cloudRight2View);
        cloudRight2View.setImageResource(R.drawable.cloud_right2);

        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        cloudRight2View.setLayoutParams(params2);

        activateButton = (Button) findViewById(R.id.start_activate_button);
        activateButton.setOnClickListener(new ActivateClickListener(this));
        activateButton.setAnimation(fadeInAnimation);

        buyButton = (Button) findViewById(R.id.start_buy_button);
        buyButton.setOnClickListener(new BuyClickListener(this));
        buyButton.setAnimation(fadeInAnimation);

        trialButton = (Button) findViewById(R.id.start_trial_button);
        trialButton.setOnClickListener(new TrialClickListener(this));
        trialButton.setAnimation(fadeInAnimation);

        // Registered on the application context, so it is also unregistered there in onDestroy.
        getApplicationContext().registerReceiver(this.connectivityReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        fadeInAnimation.start();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getApplicationContext().unregisterReceiver(this.connectivityReceiver);
        // Releases the views' resources through ViewRecycler and passes this class's name to
        // BitmapLoader.evict.
        ViewRecycler.recycle(findViewById(R.id.rootLayout));
        BitmapLoader.evict(getClass().getName());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        System.out.println(data);
        // Only a result whose extras contain "activated" finishes this screen, and it forwards
        // that Intent as RESULT_OK. Request and result codes are not checked, and a null or
        // extra-less result leaves the screen open.
        if (data != null && data.getExtras() != null && data.getExtras().containsKey("activated")) {
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on every focus change, both gain and loss. Each call restarts all three fly
        // animations with fresh random values and reloads the background: clouds take 40 to 60 s
        // and the plane 12 to 15 s.
        android.view.animation.Animation cloudRightAnim = createFlyAnimation(cloudRightView, 40000L, 60000L, 0.4f,
                0.7f, R.drawable.cloud_right, R.drawable.cloud_left, true);
        cloudRightView.startAnimation(cloudRightAnim);
        android.view.animation.Animation planeAnim = createFlyAnimation(planeView, 12000L, 15000L, 0.4f, 0.7f,
                R.drawable.plane, R.drawable.plane_totheleft, true);
        planeView.startAnimation(planeAnim);

        android.view.animation.Animation cloudRight2Anim = createFlyAnimation(cloudRight2View, 40000L, 60000L, 0.4f,
                0.7f, R.drawable.cloud_right2, R.drawable.cloud_left2, true);
        cloudRight2View.startAnimation(cloudRight2Anim);
        backgroundView.setImageDrawable(BitmapLoader.loadDrawable(getResources(), backgroundView, R.drawable.town, this
                .getClass().getName()
                + getResources().getConfiguration().orientation, Bitmap.Config.ARGB_4444, true));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with activityStop in onStop, so the analytics tracker records the span while this
        // screen is visible.
        com.google.analytics.tracking.android.EasyTracker.getInstance(this).activityStart(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        com.google.analytics.tracking.android.EasyTracker.getInstance(this).activityStop();
    }
}
