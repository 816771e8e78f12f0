// Stand-in for the Yandex Mobile Ads SDK: why an ad did not load.
package com.yandex.mobile.ads.common;

public class AdRequestError {
}
