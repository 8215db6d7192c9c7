/*
 * Builds, for every touch test, a Robolectric Activity whose root FrameLayout holds two views: a
 * full-size WebView, and over it a 200 by 100 px NativeUIScrollHosting 100 px from the top that
 * wraps one plain content view. The WebView and the content record each event they get by action
 * name into received, and the content also records event times. This lets tests assert exactly who
 * saw what, in which order. touch feeds events through the window's callback, so any wrapper a
 * test installs with NativeUIWindowInteraction sees them first.
 */
package io.github.miretia.engine

import android.app.Activity
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.webkit.WebView
import android.widget.FrameLayout

import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** An Activity with a WebView and native content laid out above it, as a caller of the engine builds them. */
@RunWith(RobolectricTestRunner::class)
abstract class TouchFixture {
  /**
   * setup takes the Activity through create, start and resume and makes it visible.
   */
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  /** What the WebView and the content were handed, in order. */
  val received = mutableListOf<String>()
  /**
   * The eventTime of each event the content handled, used to check replay timing.
   */
  val contentTimes = mutableListOf<Long>()
  val webView = object : WebView(activity) {
    // Robolectric's WebView has no provider: these size and place it as a device's provider does.
    override fun onMeasure(width: Int, height: Int) = setMeasuredDimension(MeasureSpec.getSize(width), MeasureSpec.getSize(height))
    override fun setFrame(left: Int, top: Int, right: Int, bottom: Int) = PrivateAccess().super_setFrame(left, top, right, bottom)
    // dispatchTouchEvent is overridden without calling super, so entries marked "web touch" come
    // only from direct onTouchEvent calls, while entries marked "web" come from dispatch. Both
    // return true, since adding to the list always does.
    override fun onTouchEvent(event: MotionEvent) = received.add("web touch " + name(event))
    override fun dispatchTouchEvent(event: MotionEvent) = received.add("web " + name(event))
  }
  val content = object : View(activity) {
    override fun onTouchEvent(event: MotionEvent): Boolean {
      contentTimes += event.eventTime
      return received.add("content " + name(event))
    }
  }
  val hosting = NativeUIScrollHosting(webView, content)
  /**
   * The touch slop in pixels for this display. Drag tests step past it by one pixel.
   */
  val slop = ViewConfiguration.get(activity).scaledTouchSlop.toFloat()

  init {
    val root = FrameLayout(activity)
    root.addView(webView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    // The topMargin of 100 puts the hosting view at y 100 to 200 of the root, the range that
    // onContent relies on.
    root.addView(hosting, FrameLayout.LayoutParams(200, 100).apply { topMargin = 100 })
    activity.setContentView(root)
    // Runs pending layout so the views have sizes and screen positions before any test starts.
    idle()
  }

  /**
   * A pointer down comes out as POINTER_DOWN(0), with its pointer index.
   */
  fun name(event: MotionEvent): String = MotionEvent.actionToString(event.actionMasked).removePrefix("ACTION_")

  fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /** Hands the window a one-pointer event at (x, y) on screen, as the system does. */
  fun touch(action: Int, x: Float, y: Float, time: Long = SystemClock.uptimeMillis()): Boolean {
    // Events are given in window coordinates, so the decor view's screen offset is subtracted.
    val at = IntArray(2).also(activity.window.decorView::getLocationOnScreen)
    // Down time and event time are both set to time, and metaState is 0.
    val event = MotionEvent.obtain(time, time, action, x - at[0], y - at[1], 0)
    // The event is recycled right after dispatch, so no view may keep it.
    return activity.window.callback.dispatchTouchEvent(event).also { event.recycle() }
  }

  /** A point on the content, which sits at 0..200 x 100..200 of the root. */
  fun onContent(): FloatArray {
    val at = IntArray(2).also(content::getLocationOnScreen)
    // Returns a point 20 px in from the content's top left corner, in screen coordinates.
    return floatArrayOf(at[0] + 20f, at[1] + 20f)
  }
}
