// Stand-in for the Appodeal ads SDK (com.appodeal.ads.Appodeal): no network, no ad UI.
// Ad types named at initialize() count as loaded (and, auto-cached, stay loaded after a show); a shown
// rewarded video calls the callbacks a finished video would.
package com.appodeal.ads;

import android.app.Activity;

public class Appodeal {

    public static final int INTERSTITIAL = 3;
    public static final int BANNER = 4;
    public static final int BANNER_BOTTOM = 8;
    public static final int REWARDED_VIDEO = 128;

    private static int initializedTypes;
    private static RewardedVideoCallbacks rewardedVideoCallbacks;

    public static void initialize(Activity activity, String appKey, int adTypes) {
        initializedTypes |= adTypes;
        if ((adTypes & REWARDED_VIDEO) != 0 && rewardedVideoCallbacks != null) {
            rewardedVideoCallbacks.onRewardedVideoLoaded(false);
        }
    }

    // for tests only: a fresh install, nothing initialized yet
    public static void resetForTests() {
        initializedTypes = 0;
    }

    public static boolean isInitialized(int adType) {
        return (initializedTypes & adType) == adType;
    }

    public static boolean isLoaded(int adType) {
        // Loaded once initialized here; Appodeal reports whether an ad is actually cached.
        return isInitialized(adType);
    }

    public static String getVersion() {
        // Fixed here; Appodeal returns its SDK's version.
        return "3.0.0";
    }

    public static void setRewardedVideoCallbacks(RewardedVideoCallbacks callbacks) {
        rewardedVideoCallbacks = callbacks;
    }

    // BANNER_BOTTOM is a place to show a BANNER
    public static boolean show(Activity activity, int adType) {
        if (!isLoaded(adType == BANNER_BOTTOM ? BANNER : adType)) {
            return false;
        }
        if (adType == REWARDED_VIDEO && rewardedVideoCallbacks != null) {
            rewardedVideoCallbacks.onRewardedVideoShown();
            rewardedVideoCallbacks.onRewardedVideoFinished(5, "coins");
            rewardedVideoCallbacks.onRewardedVideoClosed(true);
        }
        return true;
    }

    /**
     * Does nothing here; Appodeal removes the shown banner.
     */
    public static void hide(Activity activity, int adType) {
    }
}
