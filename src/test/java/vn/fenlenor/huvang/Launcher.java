/*
 * Runs MainActivity under Robolectric on a fixed 411 by 891 dp xxhdpi screen and prints three
 * things: the loaded URL, the last view of the content area with its size and visible rect, and
 * the WebView's bottom margin. It then draws the whole decor view into an ARGB bitmap and writes
 * it out with NativeUIPng. Native graphics mode is what gives that bitmap real pixels.
 */
package vn.fenlenor.huvang;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import io.github.miretia.engine.NativeUIPng;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as the launcher would, with Robolectric as its Android host, prints what the
 * window holds and saves it as target/window.png. Not part of the test run: README.md says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void launch() throws Exception {
        // The host's part: a phone has a WebView provider installed, and the Bridge reads its version.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0.0";
        // Registered before the Activity is built, since the Bridge reads it while starting.
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // An explicit launcher intent, so the Activity sees the same intent as at a real launch.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        // visible attaches the window, so the views get laid out and have sizes to report and
        // draw.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).create().start().resume().visible().get();
        // Runs work posted during startup before anything is read.
        shadowOf(Looper.getMainLooper()).idle();

        WebView webView = activity.getBridge().getWebView();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The last child of android.R.id.content is taken as the banner, as MainActivityTest also
        // does.
        View banner = content.getChildAt(content.getChildCount() - 1);
        Rect bounds = new Rect();
        banner.getGlobalVisibleRect(bounds);
        System.out.println("WebView URL: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Banner: " + banner.getClass().getSimpleName() + " " + banner.getWidth() + "x" + banner.getHeight() + " px at " + bounds.toShortString());
        System.out.println("WebView bottom margin: " + ((ViewGroup.MarginLayoutParams) webView.getLayoutParams()).bottomMargin + " px");

        View window = activity.getWindow().getDecorView();
        // The bitmap has the decor view's size, so window.draw paints every view in the window
        // into it.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The target folder is resolved against the working directory and must exist, or
        // FileOutputStream throws.
        try (OutputStream output = new FileOutputStream("target/window.png")) {
            // INSTANCE reaches NativeUIPng from Java because it is a Kotlin object.
            NativeUIPng.INSTANCE.write(picture, output);
        }
        System.out.println("Window: target/window.png, " + picture.getWidth() + "x" + picture.getHeight() + " px");
    }
}
