// Stand-in for the Yandex Mobile Ads SDK: a banner view. Until loaded it takes no room; once loaded
// it is as high as its size and shows a plain grey strip (no ad content, no network).
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.yandex.mobile.ads.common.AdRequest;

public class BannerAdView extends View {

    private String adUnitId;
    private BannerAdSize adSize;
    private boolean loaded;

    public BannerAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(BannerAdSize adSize) {
        this.adSize = adSize;
    }

    public void loadAd(AdRequest adRequest) {
        // Settled at once with no listener here; Yandex loads over the network and reports through
        // its banner listener.
        loaded = adUnitId != null && !adUnitId.isEmpty() && adSize != null;
        requestLayout();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        int width = loaded ? resolveSize(Math.round(adSize.width * density), widthMeasureSpec) : 0;
        int height = loaded ? resolveSize(Math.round(adSize.height * density), heightMeasureSpec) : 0;
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (loaded) {
            canvas.drawColor(Color.LTGRAY);
        }
    }
}
