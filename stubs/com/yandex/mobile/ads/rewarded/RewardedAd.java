// Stand-in for the Yandex Mobile Ads SDK: a loaded rewarded ad, shown once. Showing it reports what a
// fully watched ad would: shown, impression, reward, dismissed.
package com.yandex.mobile.ads.rewarded;

import android.app.Activity;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;

public class RewardedAd {

    private RewardedAdEventListener listener;
    private boolean shown;

    RewardedAd() {
    }

    public void setAdEventListener(RewardedAdEventListener listener) {
        this.listener = listener;
    }

    public void show(Activity activity) {
        if (shown) {
            listener.onAdFailedToShow(new AdError());
            return;
        }
        shown = true;
        listener.onAdShown();
        listener.onAdImpression(new ImpressionData());
        listener.onRewarded(new Reward());
        listener.onAdDismissed();
    }
}
