package com.bradator.bharatanenenunewsongs;

/** When InterstitialHelperBase runs the action that waits on an interstitial ad. */
final class InterstitialTiming {
    /** Before the ad is shown. */
    static final int RUN_BEFORE_SHOW = 0;
    /** Right after the show request, whether or not the ad was shown. */
    static final int RUN_AFTER_SHOW = 1;
    /** Only when the ad fails to show. */
    static final int RUN_ON_FAILURE = 2;
    /** When the ad fails to show or is dismissed. */
    static final int RUN_ON_FAILURE_OR_DISMISS = 3;

    private InterstitialTiming() {
    }
}
