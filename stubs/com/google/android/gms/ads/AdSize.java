// Stand-in for the Google Mobile Ads SDK (an ad service is not rebuilt; see README.md).
// Adaptive rule: the height is width * 50 / 320 dp (the 320x50 banner's ratio), at most 15% of the
// screen's height in dp, and never below 50 nor above 90 dp.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public final class AdSize {

    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int screenHeight = (int) (dm.heightPixels / dm.density);
        return new AdSize(width, Math.max(50, Math.min(90, Math.min(width * 50 / 320, screenHeight * 15 / 100))));
    }

    /** In dp. */
    public int getWidth() {
        return width;
    }

    /** In dp. */
    public int getHeight() {
        return height;
    }

    public int getWidthInPixels(Context context) {
        return Math.round(width * context.getResources().getDisplayMetrics().density);
    }

    public int getHeightInPixels(Context context) {
        return Math.round(height * context.getResources().getDisplayMetrics().density);
    }
}
