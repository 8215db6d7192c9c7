/*
 * Checks how NativeUIScrollHosting shares one-finger gestures between its content and the WebView
 * beneath it. A tap stays with the content. Once a move passes the touch slop, the WebView is
 * dispatched the gesture, the content gets a CANCEL and the window observer reports one drag. A
 * second finger before that point keeps the whole gesture with the content.
 */
package io.github.miretia.engine

import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_POINTER_DOWN
import android.view.MotionEvent.ACTION_UP

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class NativeUIScrollHostingTest : TouchFixture() {
  /**
   * Every drag the window observer reports, in order.
   */
  private val drags = mutableListOf<NativeUIWindowInteraction.Drag>()

  init {
    // Registered in init, after TouchFixture's setup, so every test starts with the window hooked.
    // The state reports are ignored.
    NativeUIWindowInteraction.observe(activity.window, { drags += it }) {}
  }

  @Test
  fun aTapStaysWithTheContent() {
    val (x, y) = onContent()
    touch(ACTION_DOWN, x, y)
    touch(ACTION_UP, x, y)
    // On every path the WebView's own onTouchEvent sees a DOWN and then a CANCEL before the
    // content gets its DOWN.
    assertEquals(listOf("web touch DOWN", "web touch CANCEL", "content DOWN", "content UP"), received)
    assertEquals(emptyList<Any>(), drags)
  }

  @Test
  fun aDragPastTheSlopReachesTheWebViewAndIsReported() {
    val (x, y) = onContent()
    touch(ACTION_DOWN, x, y)
    touch(ACTION_MOVE, x, y + slop + 1)
    touch(ACTION_UP, x, y + slop + 1)
    // Past the slop, the WebView is dispatched a fresh DOWN and then the MOVE, and only then is
    // the content cancelled.
    assertEquals(
      listOf("web touch DOWN", "web touch CANCEL", "content DOWN", "web DOWN", "web MOVE", "content CANCEL", "web UP"),
      received,
    )
    // The drag carries the start point, the movement from it (0 across, slop + 1 down) and the
    // WebView.
    assertEquals(listOf(NativeUIWindowInteraction.Drag(x, y, 0f, slop + 1, webView)), drags)
  }

  @Test
  fun aSecondFingerBeforeTheDragKeepsTheGestureNative() {
    val (x, y) = onContent()
    touch(ACTION_DOWN, x, y)
    touch(ACTION_POINTER_DOWN, x, y)
    touch(ACTION_MOVE, x, y + 50)
    assertEquals(listOf("web touch DOWN", "web touch CANCEL", "content DOWN", "content POINTER_DOWN(0)", "content MOVE"), received)
    assertEquals(emptyList<Any>(), drags)
  }

  @Test
  fun ownsTheViewsInsideIt() {
    // owns is true for the hosted content and false when the first argument is the WebView itself.
    assertTrue(NativeUIScrollHosting.owns(content, webView))
    assertFalse(NativeUIScrollHosting.owns(webView, webView))
  }
}
