// Stand-in for the Google Mobile Ads SDK (an ad service is not rebuilt; see README.md).
package com.google.android.gms.ads;

/**
 * Unlike the SDK's AdListener, this one has no onAdOpened, onAdClosed, onAdClicked or
 * onAdImpression.
 */
public abstract class AdListener {

    public void onAdLoaded() {}

    public void onAdFailedToLoad(LoadAdError error) {}
}
