package vn.fenlenor.huvang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;

import java.util.Map;
import java.util.Scanner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MainActivityTest {

    /**
     * Kept so later lifecycle steps can be driven, as the destroy test does.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        // A phone has a WebView provider installed; the Bridge reads its version.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        // Must come before setup, since the Bridge reads the package while starting.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // setup runs create, start and resume and makes the window visible.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs work posted during startup before any test reads views.
        shadowOf(Looper.getMainLooper()).idle();
        activity = controller.get();
    }

    private AdView banner() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The cast throws if the last child of the content area is not an AdView.
        return (AdView) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void startLoadsTheLocalServersPage() throws Exception {
        WebView webView = activity.getBridge().getWebView();
        assertEquals("https://localhost", shadowOf(webView).getLastLoadedUrl());
        // Asks the local server directly, with a hand-made GET for the main frame, instead of
        // loading through the WebView.
        WebResourceResponse response = activity.getBridge().getLocalServer().shouldInterceptRequest(new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("https://localhost/"); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
        // The \A delimiter makes Scanner read the whole stream as one token.
        String page = new Scanner(response.getData()).useDelimiter("\\A").next();
        // The page is passed as the message, so a failure prints what was served.
        assertTrue(page, page.contains("<h1>Huvang</h1>"));
    }

    @Test
    public void bannerSitsFullWidthAtTheBottom() {
        AdView banner = banner();
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        assertEquals(MainActivity.ADMOB_BANNER_UNIT_ID, banner.getAdUnitId());
        // The ad size is in dp: the width in px divided by density, here 1233 / 3 = 411 at this
        // qualifier.
        assertEquals((int) (dm.widthPixels / dm.density), banner.getAdSize().getWidth());
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        assertEquals(dm.widthPixels, banner.getWidth());
        // The height in pixels is the ad size's dp height converted with this Activity's density.
        assertEquals(banner.getAdSize().getHeightInPixels(activity), banner.getHeight());
    }

    @Test
    public void loadedBannerGetsRoomBelowTheWebView() {
        WebView webView = activity.getBridge().getWebView();
        int bottomMargin = ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).bottomMargin;
        // Checked positive first, so a zero-height banner with a zero margin cannot pass the
        // equality below.
        assertTrue(bottomMargin > 0);
        assertEquals(banner().getHeight(), bottomMargin);
    }

    @Test
    public void destroyedActivityShowsNoBanner() {
        AdView banner = banner();
        // Runs the rest of the lifecycle, ending with destroy.
        controller.pause().stop().destroy();
        // AdView is a ViewGroup, so no children means nothing of the ad remains shown.
        assertEquals(0, banner.getChildCount());
    }
}
