// Stand-in for the Yandex Mobile Ads SDK: data about one impression.
package com.yandex.mobile.ads.common;

public class ImpressionData {
}
