/*
 * A receiver registered on the application for the given actions keeps each matching intent in
 * arrival order. of and actions read that list as it stands, and await polls it, idling the main
 * looper each round so that queued broadcasts are delivered before it looks.
 */
package com.bradator.bharatanenenunewsongs;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;

/** Collects the app's broadcasts for a test, and waits for work that runs on other threads. */
final class Broadcasts extends BroadcastReceiver {
    final List<Intent> received = new ArrayList<>();

    Broadcasts(String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // Listing CATEGORY_DEFAULT lets intents that carry that category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        RuntimeEnvironment.getApplication().registerReceiver(this, filter);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        received.add(intent);
    }

    /** The n-th (from 1) broadcast of the action, waiting up to ten seconds for it. */
    Intent await(String action, int n) {
        // The ten-second limit runs on the wall clock; the loop sleeps 10 ms a round so work on
        // other threads can post its broadcasts.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            int seen = 0;
            for (Intent intent : received) {
                // seen counts only this action, so for n = 2 the first match is skipped and the
                // second is returned.
                if (action.equals(intent.getAction()) && ++seen == n) {
                    return intent;
                }
            }
            sleep(10);
        }
        // fail throws, so the return below is never reached; the message lists every action
        // received.
        fail("no broadcast " + action + " #" + n + "; got " + actions());
        return null;
    }

    Intent await(String action) {
        return await(action, 1);
    }

    /** The broadcasts of the action so far. */
    List<Intent> of(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : received) {
            if (action.equals(intent.getAction())) {
                found.add(intent);
            }
        }
        return found;
    }

    List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction());
        }
        return actions;
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Sets the interrupt flag again so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
    }
}
