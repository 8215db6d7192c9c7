/*
 * Wraps one native view in a FrameLayout that watches its touches and hands single-pointer drags
 * to a WebView. dispatchTouchEvent records the DOWN, onInterceptTouchEvent and onTouchEvent ask
 * beginDrag whether the move has passed the touch slop, and forward replays events into the
 * WebView in its own coordinates. The down and dragging fields carry one gesture, and reset clears
 * them at UP, CANCEL or detach.
 */
package io.github.miretia.engine

import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.webkit.WebView
import android.widget.FrameLayout

/**
 * Hosts native content above a WebView and, once a single-pointer drag passes the touch slop,
 * forwards the gesture to the WebView so it scrolls.
 */
class NativeUIScrollHosting(private val webView: WebView, content: View) :
  FrameLayout(content.context) {
  private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
  /**
   * Copy of the gesture's DOWN, owned here and recycled by reset; null means no drag can start.
   */
  private var down: MotionEvent? = null
  private var dragging = false

  init {
    addView(
      content,
      LayoutParams(
        LayoutParams.MATCH_PARENT,
        LayoutParams.MATCH_PARENT,
      ),
    )
  }

  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
      reset()
      val child = getChildAt(0)
      if (child == null || !child.isShown) return false
      NativeUIWindowInteraction.nativeTouch(this, true)
      if (
        webView.isAttachedToWindow &&
          webView.windowToken == windowToken &&
          translationOnly(this) &&
          translationOnly(webView)
      ) {
        // Only kept when the mapping from screen to WebView coordinates holds, i.e. same window
        // and no scale or rotation up either chain.
        down = MotionEvent.obtain(event)
        val translated = MotionEvent.obtain(event)
        val host = IntArray(2)
        webView.getLocationOnScreen(host)
        try {
          // Screen position minus the WebView's screen origin; raw x 300 with the WebView at 100
          // gives 200.
          translated.setLocation(event.rawX - host[0], event.rawY - host[1])
          webView.onTouchEvent(translated)
          // The WebView sees a DOWN and then, at once, a CANCEL.
          translated.action = MotionEvent.ACTION_CANCEL
          webView.onTouchEvent(translated)
        } finally {
          translated.recycle()
        }
      }
    } else if (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN && !dragging) {
      // A second finger before any drag drops the stored DOWN, so beginDrag returns false for the
      // rest of the gesture.
      down?.recycle()
      down = null
    }
    val result =
      try {
        super.dispatchTouchEvent(event)
      } catch (thrown: Throwable) {
        // Still ends the gesture when a child throws, so stale state cannot reach the next one.
        if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) reset()
        throw thrown
      }
    if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL) reset()
    return result
  }

  override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
    if (!beginDrag(event)) return false
    // Returning true routes later events to onTouchEvent and makes the framework send the child a
    // CANCEL.
    forward(event)
    return true
  }

  override fun onTouchEvent(event: MotionEvent): Boolean {
    // No stored DOWN means this gesture is not a drag candidate.
    if (down == null) return super.onTouchEvent(event)
    if (beginDrag(event)) forward(event)
    return true
  }

  private fun beginDrag(event: MotionEvent): Boolean {
    if (dragging) return true
    val origin = down ?: return false
    if (
      event.actionMasked != MotionEvent.ACTION_MOVE ||
        event.pointerCount != 1 ||
        event.eventTime - origin.eventTime >= ViewConfiguration.getLongPressTimeout()
    )
      return false
    val x = event.rawX - origin.rawX
    val y = event.rawY - origin.rawY
    // Compares squared distances: with slop 8, a move of (6, 6) gives 72 > 64 and starts a drag.
    if (x * x + y * y <= touchSlop.toFloat() * touchSlop) return false
    dragging = true
    parent?.requestDisallowInterceptTouchEvent(true)
    NativeUIWindowInteraction.beforeNativeScroll(
      this,
      NativeUIWindowInteraction.Drag(origin.rawX, origin.rawY, x, y, webView),
    )
    // The WebView must receive the DOWN before the MOVE that follows.
    forward(origin)
    return true
  }

  private fun forward(event: MotionEvent) {
    if (!webView.isAttachedToWindow) return
    val host = IntArray(2)
    webView.getLocationOnScreen(host)
    val translated = MotionEvent.obtain(event)
    try {
      translated.setLocation(event.rawX - host[0], event.rawY - host[1])
      webView.dispatchTouchEvent(translated)
    } finally {
      translated.recycle()
    }
  }

  private fun reset() {
    NativeUIWindowInteraction.nativeTouch(this, false)
    down?.recycle()
    down = null
    dragging = false
  }

  override fun onDetachedFromWindow() {
    // A WebView left mid-drag gets a CANCEL so its gesture ends too.
    if (dragging && webView.isAttachedToWindow) {
      val time = SystemClock.uptimeMillis()
      val cancel = MotionEvent.obtain(down?.downTime ?: time, time, MotionEvent.ACTION_CANCEL, 0f, 0f, 0)
      try {
        webView.dispatchTouchEvent(cancel)
      } finally {
        cancel.recycle()
      }
    }
    reset()
    super.onDetachedFromWindow()
  }

  private fun translationOnly(view: View): Boolean = generateSequence(view) {
    it.parent as? View
  }.all {
    it.scaleX == 1f && it.scaleY == 1f && it.rotation == 0f && it.rotationX == 0f && it.rotationY == 0f
  }

  companion object {
    /** Returns whether [view] or one of its ancestors is a scroll hosting for [webView]. */
    fun owns(view: View, webView: WebView): Boolean =
      generateSequence(view) { it.parent as? View }
        .filterIsInstance<NativeUIScrollHosting>()
        .any { it.webView === webView }
  }
}
