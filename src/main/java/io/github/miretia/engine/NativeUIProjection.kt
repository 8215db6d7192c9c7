/*
 * Freezes one native view into a still image that scrolls with the page while the WebView is
 * dragged. On the next touch it brings the live view back, moved to where that image ended up.
 * stopHosting hooks the Activity window once through NativeUIWindowInteraction. That hook's drag
 * callback reaches coverBeforeScroll and its contact callback reaches restoreForContact, through
 * the two handler classes. The cover field is the shared state: when it is non-null, the still
 * image is showing and the content is invisible.
 */
package io.github.miretia.engine

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.AbsoluteLayout
import android.widget.ImageView

/**
 * Projects one native content view that is shown above a WebView. Once hosting stops, a drag
 * covers the content with a still capture that scrolls with the page, and the next touch puts the
 * live content back where the cover is before the touch reaches it.
 */
class NativeUIProjection(private val webView: WebView, private val content: View) {
  /**
   * Holds the disposer that observe returns. Once it is non-null, a second stopHosting returns at
   * once instead of hooking the window twice.
   */
  private var stopped: (() -> Unit)? = null
  private var cover: ImageView? = null

  fun stopHosting() {
    if (stopped != null) return
    // The WebView must have an Activity as its context, or this cast throws. The trailing empty
    // lambda ignores the boolean state reports that observe sends.
    stopped = NativeUIWindowInteraction.observe(
      (webView.context as Activity).window,
      NativeUIProjectionDragHandler(this),
      NativeUIProjectionContactHandler(this),
    ) {}
  }

  internal fun coverBeforeScroll(drag: NativeUIWindowInteraction.Drag) {
    // Only one cover exists at a time, so further drags while covered keep the first capture.
    if (cover != null) return
    // createBitmap throws on a zero width or height, so the content must already be laid out.
    val capture = Bitmap.createBitmap(content.width, content.height, Bitmap.Config.ARGB_8888)
    content.draw(Canvas(capture))
    val at = IntArray(2).also(content::getLocationOnScreen)
    val host = IntArray(2).also(webView::getLocationOnScreen)
    // A child of the WebView is placed in page coordinates, so it moves with the page.
    val still = ImageView(webView.context)
    still.setImageBitmap(capture)
    // The WebView's measure pass belongs to its provider, which need not measure its children.
    still.measure(
      View.MeasureSpec.makeMeasureSpec(content.width, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(content.height, View.MeasureSpec.EXACTLY),
    )
    // The content's screen offset from the WebView plus the current scroll gives its page
    // position. For example, content at screen y 300, the WebView at 100 and scrollY 30 give y
    // 230, which the WebView draws at 230 - 30 + 100 = 300, exactly over the content.
    webView.addView(
      still,
      AbsoluteLayout.LayoutParams(
        content.width,
        content.height,
        at[0] - host[0] + webView.scrollX,
        at[1] - host[1] + webView.scrollY,
      ),
    )
    cover = still
    // INVISIBLE, not GONE, keeps the content in layout with its size, so restoreForContact can
    // measure and move it.
    content.visibility = View.INVISIBLE
  }

  internal fun restoreForContact(event: MotionEvent, callback: (Boolean) -> Unit): Boolean {
    // Returning false when nothing is covered tells the window observer not to hold the touch.
    val still = cover ?: return false
    // The cover is cleared before anything else, so a later touch finds nothing covered and is
    // passed on unheld.
    cover = null
    val at = IntArray(2).also(still::getLocationOnScreen)
    val now = IntArray(2).also(content::getLocationOnScreen)
    // The translation is added, not set, so offsets from earlier restores are kept. For example, a
    // cover that scrolled to screen y 270 over content still at 300 shifts the content by -30.
    content.translationX += at[0] - now[0]
    content.translationY += at[1] - now[1]
    content.visibility = View.VISIBLE
    webView.removeView(still)
    content.requestLayout()
    // Posted behind the layout pass, so the held touch is replayed to the laid out content.
    content.post { callback(true) }
    // True makes the observer hold this touch until callback(true) releases it. The event itself
    // is not read here.
    return true
  }
}
