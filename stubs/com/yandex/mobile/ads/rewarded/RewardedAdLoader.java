// Stand-in for the Yandex Mobile Ads SDK: loads a rewarded ad at once for any non-empty ad unit id.
package com.yandex.mobile.ads.rewarded;

import android.content.Context;

import com.yandex.mobile.ads.common.AdRequestConfiguration;
import com.yandex.mobile.ads.common.AdRequestError;

public class RewardedAdLoader {

    private RewardedAdLoadListener listener;

    public RewardedAdLoader(Context context) {
    }

    public void setAdLoadListener(RewardedAdLoadListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequestConfiguration configuration) {
        // Answered before loadAd returns here; Yandex answers later, after a network request.
        if (configuration.getAdUnitId() == null || configuration.getAdUnitId().isEmpty()) {
            listener.onAdFailedToLoad(new AdRequestError());
        } else {
            listener.onAdLoaded(new RewardedAd());
        }
    }
}
