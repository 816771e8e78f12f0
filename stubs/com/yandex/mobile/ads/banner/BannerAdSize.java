// Stand-in for the Yandex Mobile Ads SDK: banner size in dp.
package com.yandex.mobile.ads.banner;

import android.content.Context;

public final class BannerAdSize {

    final int width;
    final int height;

    private BannerAdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    // a sticky banner is as wide as asked and 50 dp high
    public static BannerAdSize stickySize(Context context, int width) {
        // Fixed here; Yandex picks a sticky banner's height per device.
        return new BannerAdSize(width, 50);
    }
}
