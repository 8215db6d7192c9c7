/*
 * Walks one NativeUIProjection through a full cycle on the TouchFixture layout. A drag leaves a
 * still cover as the WebView's only child, over the now invisible content. After the page scrolls,
 * the next touch brings the content back to where the cover is and hands that touch to the
 * content.
 */
package io.github.miretia.engine

import android.view.MotionEvent.ACTION_DOWN
import android.view.MotionEvent.ACTION_MOVE
import android.view.MotionEvent.ACTION_UP
import android.view.View

import org.junit.Assert.assertEquals
import org.junit.Test

class NativeUIProjectionTest : TouchFixture() {
  /**
   * Gives the screen position as a list, so positions compare with assertEquals.
   */
  private fun location(view: View) = IntArray(2).also(view::getLocationOnScreen).toList()

  @Test
  fun aDragCoversTheContentAndTheNextTouchRestoresItWhereTheCoverIs() {
    NativeUIProjection(webView, hosting).stopHosting()
    val (x, y) = onContent()
    touch(ACTION_DOWN, x, y)
    touch(ACTION_MOVE, x, y + 50)
    touch(ACTION_UP, x, y + 50)
    idle()
    val cover = webView.getChildAt(0)
    assertEquals(View.INVISIBLE, hosting.visibility)
    // The cover sits where the content is and has the content's 200 by 100 size from the fixture.
    assertEquals(listOf(location(hosting), listOf(200, 100)), listOf(location(cover), listOf(cover.width, cover.height)))

    // Scrolling moves the cover, since it is a WebView child, but leaves the content where it was.
    webView.scrollTo(0, 30)
    val coverAt = location(cover)
    received.clear()
    touch(ACTION_DOWN, coverAt[0] + 5f, coverAt[1] + 5f)
    // The DOWN is held, so nothing arrives until the looper runs the posted release.
    assertEquals(emptyList<Any>(), received)
    idle()
    assertEquals(listOf(View.VISIBLE, 0), listOf(hosting.visibility, webView.childCount))
    assertEquals(coverAt, location(hosting))
    assertEquals(listOf("web touch DOWN", "web touch CANCEL", "content DOWN"), received)
  }
}
