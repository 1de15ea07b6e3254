/*
 * Decides when a caller's action runs relative to an interstitial ad, going by the timing value
 * the subclass returns from getState(). requestShow stores the action, runs it first for
 * RUN_BEFORE_SHOW, then calls tryShow. If nothing was shown, or the timing is RUN_AFTER_SHOW, the
 * action runs at once; otherwise onAdFailed or onAdDismissed may run it later. Separately, a
 * single static broadcast receiver records the current audio item from a Paused state change while
 * awaitingState is set.
 */
package com.bradator.bharatanenenunewsongs;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public abstract class InterstitialHelperBase {
    /**
     * Static and so shared by every helper; the receiver clears awaitingState after it stores
     * lastAudioItem.
     */
    static boolean isAudioPlaying, awaitingState;
    static AudioItem lastAudioItem;
    static Context appContext;

    private static AudioServiceReceiver stateReceiver;

    /**
     * Registers at most one receiver per process, so repeated calls do nothing while one is held.
     */
    static void registerReceiver(Context context) {
        if (stateReceiver == null) {
            // Register service state receiver.
            IntentFilter filter = new IntentFilter("com.bradator.bharatanenenunewsongs.broadcast.STATE_CHANGED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            context.registerReceiver(stateReceiver, filter);
        }
    }

    static void unregisterReceiver(Context context) {
        if (stateReceiver != null) {
            try {
                context.unregisterReceiver(stateReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
            // Cleared even when unregistering threw, so the next registerReceiver call registers
            // afresh.
            stateReceiver = null;
        }
    }

    protected abstract boolean canShow(Activity activity);
    protected abstract boolean isReady();
    protected abstract boolean tryShow(Activity activity);
    protected abstract void load();
    protected abstract int getState();

    boolean adsEnabled = true;

    private Runnable pendingAction;

    /**
     * Clearing the action after it runs means a later failure or dismiss callback cannot run it a
     * second time.
     */
    private void runPendingAction() {
        if (pendingAction != null) {
            pendingAction.run();
            pendingAction = null;
        }
    }

    protected void onHidden() {}

    protected final void onAdFailed() {
        if (getState() == InterstitialTiming.RUN_ON_FAILURE ||
            getState() == InterstitialTiming.RUN_ON_FAILURE_OR_DISMISS) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    /**
     * Only RUN_ON_FAILURE_OR_DISMISS runs the action here, so under RUN_ON_FAILURE a dismissed ad
     * leaves it pending.
     */
    protected final void onAdDismissed() {
        if (getState() == InterstitialTiming.RUN_ON_FAILURE_OR_DISMISS) {
            runPendingAction();
        }
        AdManager.onInterstitialFinished();
    }

    public final boolean requestShow(Activity activity, Runnable action) {
        pendingAction = action;

        // With RUN_BEFORE_SHOW the action has already run and been cleared before tryShow, so the
        // later runPendingAction finds nothing.
        if (getState() == InterstitialTiming.RUN_BEFORE_SHOW) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }

        boolean shown = tryShow(activity);
        // A false result runs the action now whatever the timing.
        if (!shown || getState() == InterstitialTiming.RUN_AFTER_SHOW) {
            runPendingAction();
            AdManager.onInterstitialFinished();
        }

        return shown;
    }

    public static class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || !"com.bradator.bharatanenenunewsongs.broadcast.STATE_CHANGED".equals(intent.getAction())) {
                return;
            }
            String playbackStateString = intent.getStringExtra("com.bradator.bharatanenenunewsongs.extra.STATE");
            // valueOf throws when the state extra is missing or names no PlaybackState constant.
            switch (AudioService.PlaybackState.valueOf(playbackStateString)) {
                case Paused:
                    if (awaitingState) {
                        lastAudioItem = intent.getParcelableExtra("com.bradator.bharatanenenunewsongs.extra.CURRENT_ITEM");
                        awaitingState = false;
                    }
                // Paused falls through to here, so every state ends by returning.
                default:
                    return;
            }
        }
    }
}
