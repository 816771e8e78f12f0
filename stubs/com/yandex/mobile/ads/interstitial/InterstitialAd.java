// Stand-in for the Yandex Mobile Ads SDK: a loaded interstitial (no ad UI).
package com.yandex.mobile.ads.interstitial;

import android.app.Activity;

public class InterstitialAd {

    InterstitialAd() {
    }

    /**
     * Shows nothing here, unlike Yandex's full-screen ad.
     */
    public void show(Activity activity) {
    }
}
