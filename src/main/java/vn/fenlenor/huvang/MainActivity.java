/*
 * Starts the Mobile Ads SDK and adds an anchored adaptive banner at the bottom of the content
 * view, above the Capacitor web view. The banner is created in a runnable posted to the decor view
 * and is loaded right away. When the ad loads, the web view's bottom margin is set to the banner's
 * height. The activity's pause, resume and destroy callbacks are passed on to the banner once it
 * exists.
 */
package vn.fenlenor.huvang;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.getcapacitor.BridgeActivity;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;

public class MainActivity extends BridgeActivity {

    public static final String ADMOB_BANNER_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";

    private AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Khởi tạo SDK, sau đó hiển thị banner khi view đã sẵn sàng.
        MobileAds.initialize(this, initializationStatus -> {});
        // Posting to the decor view delays building the banner until the window is attached and
        // the content view exists.
        getWindow().getDecorView().post(this::showBanner);
    }

    private void showBanner() {
        // This guard keeps a repeated call from adding a second banner.
        if (adView != null) return;
        adView = new AdView(this);
        adView.setAdUnitId(ADMOB_BANNER_UNIT_ID);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // The width is converted from pixels to dp, the unit the adaptive size expects; for
        // example, 1080 px at density 3.0 gives 360 dp.
        AdSize adSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(
            this,
            (int) (dm.widthPixels / dm.density)
        );
        adView.setAdSize(adSize);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Leave room at the bottom of the web view for the banner.
                try {
                    WebView wv = getBridge().getWebView();
                    ViewGroup.LayoutParams lp = wv.getLayoutParams();
                    // Only margin-capable layout params can take a bottom margin; with any other
                    // parent layout, the web view is left unchanged.
                    if (lp instanceof ViewGroup.MarginLayoutParams) {
                        ((ViewGroup.MarginLayoutParams) lp).bottomMargin = adView.getHeight();
                        wv.setLayoutParams(lp);
                    }
                } catch (Exception e) { /* ignore */ }
            }

            // A failed load adds no margin, so the web view keeps its full height.
            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) { /* silent */ }
        });

        // Full width, wrapped height and Gravity.BOTTOM anchor the banner at the bottom of the
        // content FrameLayout.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            Gravity.BOTTOM
        );
        ViewGroup content = findViewById(android.R.id.content);
        content.addView(adView, params);

        AdRequest req = new AdRequest.Builder().build();
        adView.loadAd(req);
    }

    @Override
    public void onPause() {
        // The banner is paused before the base class pauses, and resume reverses that order.
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
    }

    @Override
    public void onDestroy() {
        // The banner is destroyed before the activity tears down its views.
        if (adView != null) adView.destroy();
        super.onDestroy();
    }
}
