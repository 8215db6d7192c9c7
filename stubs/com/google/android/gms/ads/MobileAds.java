// Stand-in for the Google Mobile Ads SDK (an ad service is not rebuilt; see README.md).
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    private MobileAds() {}

    /** Nothing to start here: calls back at once. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Calls back before returning, unlike the SDK, which does so asynchronously.
        listener.onInitializationComplete(new InitializationStatus() {});
    }
}
