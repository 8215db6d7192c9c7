// Stand-in for the Google Mobile Ads SDK (an ad service is not rebuilt; see README.md).
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {

    public void onAdClicked() {}

    public void onAdShowedFullScreenContent() {}

    public void onAdDismissedFullScreenContent() {}

    public void onAdFailedToShowFullScreenContent(AdError error) {}
}
