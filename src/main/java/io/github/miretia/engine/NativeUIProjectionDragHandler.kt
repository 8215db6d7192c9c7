/*
 * Adapts a NativeUIProjection to the drag callback of NativeUIWindowInteraction.observe, which
 * reports a one-finger drag once it passes the touch slop.
 */
package io.github.miretia.engine

internal class NativeUIProjectionDragHandler(private val projection: NativeUIProjection) :
  (NativeUIWindowInteraction.Drag) -> Unit {
  /**
   * Adapts coverBeforeScroll to the drag callback function type.
   */
  override fun invoke(drag: NativeUIWindowInteraction.Drag) {
    projection.coverBeforeScroll(drag)
  }
}
