// Stand-in for the Yandex Mobile Ads SDK: why an ad could not be shown.
package com.yandex.mobile.ads.common;

public class AdError {
}
