// Stand-in for Google Play Games achievements: unlocks and increments are only recorded here;
// sign-in is refused and there is no board or settings screen.
package com.google.android.gms.games;

import android.app.Activity;
import android.widget.Toast;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Records unlocks and per-id increment counts in public fields; signIn only shows a toast and
 * never sets signedIn, so nothing here makes isSignedIn true.
 */
public class PlayGames {
    final Activity activity;
    public final Set<String> unlocked = new HashSet<String>();
    public final Map<String, Integer> increments = new HashMap<String, Integer>();
    boolean signedIn;

    public PlayGames(Activity activity) {
        this.activity = activity;
    }

    public void unlock(int resId) {
        unlocked.add(activity.getString(resId));
    }

    public void increment(int resId) {
        String id = activity.getString(resId);
        Integer steps = increments.get(id);
        increments.put(id, steps == null ? 1 : steps + 1);
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    public void signIn() {
        say("Google Play Games is not available here");
    }

    public void signOut() {
        signedIn = false;
    }

    public void showBoard() {
        say("There is no achievements board here");
    }

    public void showSettings() {
        say("There are no Google Play Games settings here");
    }

    private void say(String text) {
        Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
    }
}
