/*
 * Checks sameViewCaptureArrangement, which compares two ordered maps of named rectangles. They
 * match only when both maps have the same keys in the same order and every rectangle keeps its
 * size and moves by one common offset. Two empty maps do not match.
 */
package io.github.miretia.engine

import android.graphics.Rect

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ViewCaptureArrangementTest {
  private val before = linkedMapOf("title" to Rect(0, 0, 100, 20), "button" to Rect(10, 30, 60, 50))

  @Test
  fun theSameKeysMovedByOneOffsetMatch() {
    // Both rectangles move by (5, -40) and keep their sizes.
    assertTrue(sameViewCaptureArrangement(before, linkedMapOf("title" to Rect(5, -40, 105, -20), "button" to Rect(15, -10, 65, 10))))
  }

  @Test
  fun emptyReorderedResizedOrUnevenlyMovedDoNotMatch() {
    assertFalse(sameViewCaptureArrangement(emptyMap(), emptyMap()))
    // The same rectangles in swapped key order fail.
    assertFalse(sameViewCaptureArrangement(before, linkedMapOf("button" to Rect(10, 30, 60, 50), "title" to Rect(0, 0, 100, 20))))
    // Here the button grows 10 px wider.
    assertFalse(sameViewCaptureArrangement(before, linkedMapOf("title" to Rect(0, 0, 100, 20), "button" to Rect(10, 30, 70, 50))))
    // Here the button moves down 1 px while the title stays, so the offsets differ.
    assertFalse(sameViewCaptureArrangement(before, linkedMapOf("title" to Rect(0, 0, 100, 20), "button" to Rect(10, 31, 60, 51))))
  }
}
