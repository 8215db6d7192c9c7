/*
 * Checks NativeUIWindowInteraction.observe, which wraps an Activity window's callback. It reports
 * a boolean state and a single drag once a one-finger move passes the touch slop. It also offers
 * each DOWN to a contact callback that may hold the gesture. A held gesture is queued until the
 * contact callback answers. An answer of true replays it to the views with its original timing
 * gaps, while false, a second without an answer or a loss of window focus drops it. Calling the
 * returned disposer puts the previous window callback back.
 */
package io.github.miretia.engine

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_POINTER_DOWN
import android.view.MotionEvent.ACTION_UP

import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

class NativeUIWindowInteractionTest : TouchFixture() {
  private val states = mutableListOf<Boolean>()
  private val drags = mutableListOf<NativeUIWindowInteraction.Drag>()
  private var answer: ((Boolean) -> Unit)? = null

  /**
   * holding is what the contact callback returns for each DOWN. Its answer callback is kept so a
   * test can release or refuse the gesture later.
   */
  private fun observe(holding: Boolean = false) =
    NativeUIWindowInteraction.observe(activity.window, { drags += it }, { _, callback ->
      answer = callback
      holding
    }) { states += it }

  @Test
  fun reportsStateAndOneDragPastTheSlop() {
    observe()
    // observe reports false at once, before any touch.
    assertEquals(listOf(false), states)
    touch(ACTION_DOWN, 300f, 400f)
    // A move of exactly the slop is not a drag, while one pixel more is, and later moves report
    // nothing further.
    touch(ACTION_MOVE, 300f, 400f + slop)
    touch(ACTION_MOVE, 300f, 400f + slop + 1)
    touch(ACTION_MOVE, 300f, 500f)
    touch(ACTION_UP, 300f, 500f)
    assertEquals(listOf(false, true, false), states)
    assertEquals(listOf(NativeUIWindowInteraction.Drag(300f, 400f, 0f, slop + 1)), drags)
  }

  @Test
  fun reportsNoDragForASecondFingerOrWhileANativeViewOwnsTheTouch() {
    observe()
    touch(ACTION_DOWN, 300f, 400f)
    // A second finger before the slop rules out a drag for the rest of that gesture.
    touch(ACTION_POINTER_DOWN, 300f, 400f)
    touch(ACTION_MOVE, 300f, 500f)
    touch(ACTION_UP, 300f, 500f)
    touch(ACTION_DOWN, 300f, 400f)
    // While the content holds the native touch, the gesture under way reports no drag.
    NativeUIWindowInteraction.nativeTouch(content, true)
    touch(ACTION_MOVE, 300f, 500f)
    assertEquals(emptyList<Any>(), drags)
  }

  @Test
  fun aClaimedDownHoldsTheGestureAndReplaysItsSpacingOnceAllowed() {
    observe(holding = true)
    val (x, y) = onContent()
    // The three events are timed 100 ms apart from start.
    val start = SystemClock.uptimeMillis()
    touch(ACTION_DOWN, x, y, start)
    touch(ACTION_MOVE, x, y + 1, start + 100)
    touch(ACTION_UP, x, y + 1, start + 200)
    // Every event stays held while the contact callback has not answered.
    assertEquals(emptyList<Any>(), received)
    ShadowSystemClock.advanceBy(Duration.ofMillis(300))
    // The release comes 300 ms after the DOWN. The replay starts at the release time and keeps the
    // 100 ms gaps, which gives start + 300, 400 and 500.
    answer!!(true)
    // The later replays are posted, so the looper must run for 200 ms before the UP arrives.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
    assertEquals(listOf("web touch DOWN", "web touch CANCEL", "content DOWN", "content MOVE", "content UP"), received)
    assertEquals(listOf(start + 300, start + 400, start + 500), contentTimes)
    assertEquals(listOf(false, true, false), states)
  }

  @Test
  fun aRefusalTheTimeoutOrLostFocusCancelsTheHeldGesture() {
    observe(holding = true)
    val (x, y) = onContent()
    touch(ACTION_DOWN, x, y)
    // A refusal drops this DOWN.
    answer!!(false)
    touch(ACTION_DOWN, x, y)
    // With no answer after a second, the gesture is dropped, so the late true below delivers
    // nothing.
    ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
    idle()
    answer!!(true)
    touch(ACTION_DOWN, x, y)
    // Losing focus drops the held gesture before its answer comes.
    activity.window.callback.onWindowFocusChanged(false)
    answer!!(true)
    idle()
    assertEquals(emptyList<Any>(), received)
    // With no gesture replayed, the state never leaves false.
    assertEquals(listOf(false), states)
  }

  @Test
  fun theDisposerPutsThePreviousCallbackBack() {
    val previous = activity.window.callback
    // observe() returns the disposer, which is called at once here.
    observe()()
    assertSame(previous, activity.window.callback)
  }
}
