// Stand-in for the Yandex Mobile Ads SDK (com.yandex.mobile.ads): no network, no ad UI.
package com.yandex.mobile.ads.common;

import android.content.Context;

public class MobileAds {

    public static void initialize(Context context, InitializationListener listener) {
        // Called at once here; Yandex calls it after initializing asynchronously.
        listener.onInitializationCompleted();
    }
}
