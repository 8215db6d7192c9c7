/*
 * Adapts a NativeUIProjection to the contact callback type that NativeUIWindowInteraction.observe
 * takes, so the start of a touch can be held until restoreForContact answers.
 */
package io.github.miretia.engine

import android.view.MotionEvent

internal class NativeUIProjectionContactHandler(private val projection: NativeUIProjection) :
  (MotionEvent, (Boolean) -> Unit) -> Boolean {
  /**
   * Passes the touch and its callback straight to restoreForContact.
   */
  override fun invoke(event: MotionEvent, callback: (Boolean) -> Unit): Boolean =
    projection.restoreForContact(event, callback)
}
