package com.bradator.bharatanenenunewsongs;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the app's glue to an ad service, which is not rebuilt here. It has the members the
 * screens and InterstitialHelperBase call and shows no ad: the banner slot stays empty.
 */
public final class AdManager {
    private AdManager() {
    }

    /** Would load a banner into the layout; the stand-in leaves it empty. */
    static void loadBanner(Activity activity, LinearLayout adLayout) {
    }

    /** Would reload the banner when a screen comes back; the stand-in has none. */
    static void refresh() {
    }

    /** Told each time an interstitial request is over; the stand-in has nothing to do then. */
    static void onInterstitialFinished() {
    }
}
