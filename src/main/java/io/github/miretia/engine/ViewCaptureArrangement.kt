package io.github.miretia.engine

import android.graphics.Rect

/** True when [current] has the same keys in the same order and every rect moved by one common offset. */
fun sameViewCaptureArrangement(previous: Map<String, Rect>, current: Map<String, Rect>): Boolean {
  // An empty map never matches, and keys in another order count as different.
  if (previous.isEmpty() || previous.keys.toList() != current.keys.toList()) {
    return false
  }
  val first = previous.keys.first()
  // The first key sets the offset; Long subtraction keeps extreme Int coordinates from
  // overflowing.
  val horizontalGap = current.getValue(first).left.toLong() - previous.getValue(first).left
  val verticalGap = current.getValue(first).top.toLong() - previous.getValue(first).top
  return previous.entries.all { (key, rect) ->
    val moved = current.getValue(key)
    // Both edges must shift by the same amount, so a resized rect fails.
    moved.left.toLong() - rect.left == horizontalGap &&
      moved.right.toLong() - rect.right == horizontalGap &&
      moved.top.toLong() - rect.top == verticalGap &&
      moved.bottom.toLong() - rect.bottom == verticalGap
  }
}
