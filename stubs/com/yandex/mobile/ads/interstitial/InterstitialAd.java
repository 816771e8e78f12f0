// Stand-in for the Yandex Mobile Ads SDK: a loaded interstitial, shown once (no ad UI).
package com.yandex.mobile.ads.interstitial;

import android.app.Activity;

public class InterstitialAd {

    private boolean shown;

    InterstitialAd() {
    }

    public void show(Activity activity) {
        shown = true;
    }

    public boolean isShown() {
        return shown;
    }
}
