// Stand-in for the Google Mobile Ads SDK (an ad service is not rebuilt; see README.md).
// No ad is fetched: a loaded banner is a plain placeholder, one solid shape of the banner's size.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

public class AdView extends ViewGroup {

    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener = new AdListener() {};
    private boolean loading;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /** Shows the placeholder and reports onAdLoaded once it is laid out. */
    public void loadAd(AdRequest request) {
        // Nothing is fetched, so unlike the SDK no load can fail: every call on a view not yet
        // destroyed ends in onAdLoaded after the next layout.
        if (destroyed) return;
        View placeholder = new View(getContext());
        placeholder.setBackgroundColor(Color.rgb(255, 193, 7));
        removeAllViews();
        addView(placeholder);
        loading = true;
        requestLayout();
    }

    /**
     * Does nothing, unlike the SDK's pause.
     */
    public void pause() {}

    public void resume() {}

    public void destroy() {
        destroyed = true;
        loading = false;
        removeAllViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = adSize == null ? 0 : adSize.getWidthInPixels(getContext());
        int height = adSize == null ? 0 : adSize.getHeightInPixels(getContext());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
        measureChildren(
            MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY)
        );
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
        if (loading) {
            loading = false;
            post(adListener::onAdLoaded);
        }
    }
}
