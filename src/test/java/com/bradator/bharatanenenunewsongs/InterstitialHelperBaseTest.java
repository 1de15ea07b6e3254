/*
 * Each InterstitialTiming is run through requestShow with a Helper whose getState returns that
 * timing and whose tryShow records "show" and returns a fixed result. The action records "action"
 * into the same events list, so the order of show and action can be checked, and the ad outcome
 * callbacks are called by hand.
 */
package com.bradator.bharatanenenunewsongs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** When requestShow runs the waiting action, under each InterstitialTiming. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialHelperBaseTest {
    private final List<String> events = new ArrayList<>();
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    /**
     * Helper always allows showing and reports an ad ready, so each requestShow reaches tryShow;
     * load does nothing.
     */
    private class Helper extends InterstitialHelperBase {
        final int timing;
        final boolean shows;

        Helper(int timing, boolean shows) {
            this.timing = timing;
            this.shows = shows;
        }

        @Override protected boolean canShow(Activity activity) { return true; }
        @Override protected boolean isReady() { return true; }
        @Override protected void load() { }
        @Override protected int getState() { return timing; }

        @Override
        protected boolean tryShow(Activity activity) {
            events.add("show");
            return shows;
        }
    }

    private Runnable action() {
        return () -> events.add("action");
    }

    @Test
    public void beforeAndAfterShowRunTheActionAroundTheShow() {
        // requestShow returns true when tryShow succeeded.
        assertTrue(new Helper(InterstitialTiming.RUN_BEFORE_SHOW, true).requestShow(activity, action()));
        assertEquals(List.of("action", "show"), events);
        events.clear();
        assertTrue(new Helper(InterstitialTiming.RUN_AFTER_SHOW, true).requestShow(activity, action()));
        assertEquals(List.of("show", "action"), events);
    }

    @Test
    public void failureTimingsWaitForTheAdsOutcome() {
        Helper onFailure = new Helper(InterstitialTiming.RUN_ON_FAILURE, true);
        onFailure.requestShow(activity, action());
        // Under RUN_ON_FAILURE a dismissal does not run the action.
        onFailure.onAdDismissed();
        assertEquals(List.of("show"), events);
        onFailure.requestShow(activity, action());
        // Two failure calls after one request run the action only once, since the expected list
        // holds a single "action".
        onFailure.onAdFailed();
        onFailure.onAdFailed();
        assertEquals(List.of("show", "show", "action"), events);

        events.clear();
        Helper orDismiss = new Helper(InterstitialTiming.RUN_ON_FAILURE_OR_DISMISS, true);
        orDismiss.requestShow(activity, action());
        assertEquals(List.of("show"), events);
        // Under RUN_ON_FAILURE_OR_DISMISS the action waits after the show and runs on dismissal.
        orDismiss.onAdDismissed();
        assertEquals(List.of("show", "action"), events);

        events.clear();
        // When tryShow fails, requestShow returns false and runs the action at once.
        assertFalse(new Helper(InterstitialTiming.RUN_ON_FAILURE, false).requestShow(activity, action()));
        assertEquals(List.of("show", "action"), events);
    }
}
