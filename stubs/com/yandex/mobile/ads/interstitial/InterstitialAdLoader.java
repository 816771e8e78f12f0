// Stand-in for the Yandex Mobile Ads SDK: loads an interstitial at once for any non-empty ad unit id.
package com.yandex.mobile.ads.interstitial;

import android.content.Context;

import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;

public class InterstitialAdLoader {

    private InterstitialAdLoadListener listener;

    public InterstitialAdLoader(Context context) {
    }

    public void setAdLoadListener(InterstitialAdLoadListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequestConfiguration configuration) {
        // Answered before loadAd returns here; Yandex answers later, after a network request.
        if (configuration.getAdUnitId() == null || configuration.getAdUnitId().isEmpty()) {
            listener.onAdFailedToLoad(new AdRequestError());
        } else {
            listener.onAdLoaded(new InterstitialAd());
        }
    }
}
