/*
 * Wraps a window's callback to track whether a touch gesture is under way, to report the first
 * single-pointer drag past the touch slop, and to let contact handlers hold back a new gesture
 * before any view sees it. observe installs one shared wrapper per window and returns an
 * unsubscribe function, and the last unsubscribe restores the previous callback. A held gesture is
 * queued in an InputReplay, then either dropped with a cancel or replayed later with its
 * timestamps shifted by the delay. State is kept on the main thread, which observe checks.
 */
package io.github.miretia.engine

import android.os.Build
import android.os.Looper
import android.os.SystemClock
import android.view.ActionMode
import android.view.KeyEvent
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.SearchEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.Window
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.webkit.WebView

import java.lang.ref.WeakReference
import java.util.ArrayDeque
import java.util.WeakHashMap

/**
 * Touch and focus callbacks are handled here, and all others go to previous unchanged. root is the
 * decor view, used to post timers and read the display.
 */
internal class NativeUIWindowInteraction private constructor(
  private val previous: Window.Callback,
  private val touchSlop: Int,
  private val root: View,
) : Window.Callback {
  /**
   * Positions are raw screen coordinates: the down point and the offset from it. Drags built by
   * this class leave nativeWebView null.
   */
  data class Drag(
    val downX: Float,
    val downY: Float,
    val dx: Float,
    val dy: Float,
    val nativeWebView: WebView? = null,
  )

  /**
   * True from an accepted ACTION_DOWN until the gesture ends, is cancelled, or focus is lost.
   */
  private var active = false
  /**
   * Set while this class dispatches a replayed or cancel event to itself, so that event is not
   * queued again or sent to contact handlers again.
   */
  private var replaying = false
  private var pendingInput: InputReplay? = null
  private var downX = 0f
  private var downY = 0f
  /**
   * Once set, no further drag is reported until the next ACTION_DOWN.
   */
  private var dragReported = false
  /**
   * The view that has claimed the current touch through nativeTouch. While it is alive, drags
   * found here are not reported.
   */
  private var nativeOwner: WeakReference<View>? = null
  private val listeners = linkedSetOf<(Boolean) -> Unit>()
  /**
   * Handlers are keyed by the listener they were registered with, so unsubscribing removes them
   * together.
   */
  private val contacts = linkedMapOf<(Boolean) -> Unit, (MotionEvent, (Boolean) -> Unit) -> Boolean>()
  private val dragListeners = linkedMapOf<(Boolean) -> Unit, (Drag) -> Unit>()

  companion object {
    // Windows and wrappers are both held weakly, and the window's own callback field keeps the
    // wrapper alive.
    private val observers = WeakHashMap<Window, WeakReference<NativeUIWindowInteraction>>()

    fun observe(
      window: Window,
      drag: ((Drag) -> Unit)? = null,
      contact: ((MotionEvent, (Boolean) -> Unit) -> Boolean)? = null,
      listener: (Boolean) -> Unit,
    ): () -> Unit {
      // Must run on the main thread, and any other thread gets an IllegalStateException.
      check(Looper.myLooper() == Looper.getMainLooper())
      // Reuses the wrapper already installed for this window. Otherwise it wraps the current
      // callback, which must not be null.
      val interaction = observers[window]?.get() ?: run {
        val previous = requireNotNull(window.callback)
        val observed = NativeUIWindowInteraction(
          previous,
          ViewConfiguration.get(window.context).scaledTouchSlop,
          window.decorView,
        )
        observers[window] = WeakReference(observed)
        window.callback = observed
        observed
      }
      interaction.listeners.add(listener)
      drag?.let { interaction.dragListeners[listener] = it }
      contact?.let { interaction.contacts[listener] = it }
      // The new listener is told the current state at once, so one that joins mid-gesture sees
      // true.
      listener(interaction.active)
      return {
        interaction.listeners.remove(listener)
        interaction.dragListeners.remove(listener)
        interaction.contacts.remove(listener)
        // Only the last unsubscribe tears down, and the callback is restored only if nothing else
        // has replaced it since.
        if (interaction.listeners.isEmpty()) {
          interaction.cancelInput()
          if (window.callback === interaction) window.callback = interaction.previous
          if (observers[window]?.get() === interaction) observers.remove(window)
        }
      }
    }

    fun nativeTouch(view: View, active: Boolean) {
      val interaction = observer(view) ?: return
      // Clearing only matches the same view, so a release from another view does not drop the
      // current owner.
      if (active) interaction.nativeOwner = WeakReference(view)
      else if (interaction.nativeOwner?.get() === view) interaction.nativeOwner = null
    }

    fun beforeNativeScroll(view: View, drag: Drag) {
      // Copies the handlers first so one may unsubscribe while being called.
      observer(view)?.dragListeners?.values?.toList()?.forEach { it(drag) }
    }

    private fun observer(view: View): NativeUIWindowInteraction? {
      // Finds the wrapper whose window shares the view's window token, and returns null if the
      // view is in no observed window.
      return observers.entries
        .firstOrNull { it.key.decorView.windowToken === view.windowToken }
        ?.value
        ?.get()
    }
  }

  private fun resolveContact(event: MotionEvent): Boolean? {
    // Returns null to let normal dispatch go on, or true when the down is held for handlers that
    // answer later.
    if (replaying || contacts.isEmpty() || event.actionMasked != MotionEvent.ACTION_DOWN) return null
    val input = InputReplay(event)
    pendingInput = input
    if (resolveContact(input)) return true
    pendingInput = null
    // No handler held the event, so the copy is recycled and the live event is dispatched as
    // usual.
    input.events.removeFirst().recycle()
    return null
  }

  // Asks every contact handler about the down event; input is held back until all answer or one second passes.
  private fun resolveContact(input: InputReplay): Boolean {
    val first = input.events.first
    // Starts at 1 as a guard, so answers that arrive during the loop cannot finish resolution
    // before every handler was asked.
    var pending = 1
    var allowed = true
    var handled = false
    val timeout = Runnable { if (pendingInput === input) cancelInput(input) }
    input.timeout = timeout
    root.postDelayed(timeout, 1_000)

    fun completed(resolved: Boolean) {
      // Late answers for input already cancelled or replaced are ignored.
      if (pendingInput !== input) return
      allowed = allowed && resolved
      if (--pending != 0) return
      root.removeCallbacks(timeout)
      input.timeout = null
      if (!allowed) cancelInput(input) else {
        input.contactResolved = true
        // Example: a down at 1000 ms allowed at 1250 ms gives a shift of 250, so a move recorded
        // at 1100 is replayed at 1350.
        input.shift = maxOf(input.shift, SystemClock.uptimeMillis() - first.eventTime)
        replay(input)
      }
    }

    contacts.values.toList().forEach { contact ->
      pending++
      if (contact(first, ::completed)) handled = true else completed(true)
    }
    // No handler held the event, so the caller goes on with it right away.
    if (!handled) {
      root.removeCallbacks(timeout)
      input.timeout = null
      input.contactResolved = true
      return false
    }
    // Releases the guard taken above.
    completed(true)
    return true
  }

  private fun replay(input: InputReplay) {
    // Waits while handlers are deciding or a replay step is already scheduled.
    if (pendingInput !== input || input.timeout != null || input.task != null) return
    val first = input.events.peekFirst() ?: return
    // A later ACTION_DOWN in the queue starts a new gesture, so handlers are asked again before it
    // is replayed.
    if (first.actionMasked == MotionEvent.ACTION_DOWN && !input.contactResolved) {
      if (resolveContact(input)) return
    }
    val delay = first.eventTime + input.shift - SystemClock.uptimeMillis()
    val task = Runnable {
      input.task = null
      if (pendingInput !== input) return@Runnable
      val original = input.events.removeFirst()
      val event = original.shifted(input.shift)
      val finished = event.actionMasked == MotionEvent.ACTION_UP ||
        event.actionMasked == MotionEvent.ACTION_CANCEL
      input.delivered?.recycle()
      // A copy of the last delivered event is kept so cancelInput can end a partly replayed
      // gesture with ACTION_CANCEL.
      input.delivered = if (finished) null else MotionEvent.obtain(event)
      if (finished) input.contactResolved = false
      replaying = true
      try {
        dispatchTouchEvent(event)
      } finally {
        replaying = false
        original.recycle()
        event.recycle()
      }
      if (pendingInput !== input) return@Runnable
      // If the gesture ended and nothing is queued, live input flows normally again. Otherwise the
      // next queued event is scheduled, and while the queue is empty, new live events keep being
      // queued.
      if (finished && input.events.isEmpty()) pendingInput = null else replay(input)
    }
    if (delay <= 0L) task.run() else {
      input.task = task
      root.postDelayed(task, delay)
    }
  }

  private fun cancelInput(input: InputReplay? = pendingInput) {
    // Only the current input can be cancelled, and repeated calls do nothing.
    if (input == null || pendingInput !== input) return
    pendingInput = null
    input.task?.let(root::removeCallbacks)
    input.timeout?.let(root::removeCallbacks)
    input.events.forEach(MotionEvent::recycle)
    input.events.clear()
    // Views have already seen part of the gesture, so they get a cancel built from the last
    // delivered event.
    input.delivered?.let {
      it.action = MotionEvent.ACTION_CANCEL
      replaying = true
      try {
        dispatchTouchEvent(it)
      } finally {
        replaying = false
        it.recycle()
      }
    }
    input.delivered = null
    // Ends the active state and notifies listeners if it was set.
    changed(false)
  }

  // Rebuilds the event in raw screen coordinates with every timestamp moved by [delta].
  private fun MotionEvent.shifted(delta: Long): MotionEvent {
    val properties = Array(pointerCount) { MotionEvent.PointerProperties().also { item -> getPointerProperties(it, item) } }
    val coordinates = Array(pointerCount) { MotionEvent.PointerCoords() }
    // The offset between screen and local coordinates, taken from the current sample and applied
    // to every historical sample as well.
    val transformX = rawX - x
    val transformY = rawY - y
    fun write(historicalIndex: Int) {
      repeat(pointerCount) { pointer ->
        if (historicalIndex < historySize) getHistoricalPointerCoords(pointer, historicalIndex, coordinates[pointer])
        else getPointerCoords(pointer, coordinates[pointer])
        coordinates[pointer].x += transformX
        coordinates[pointer].y += transformY
      }
    }
    // Index historySize selects the current sample, and lower indices select historical ones.
    fun time(index: Int) = delta + if (index < historySize) getHistoricalEventTime(index) else eventTime
    write(0)
    // From Android 14 the display id and classification are also carried over.
    val event = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) MotionEvent.obtain(
      delta + downTime,
      time(0),
      action,
      pointerCount,
      properties,
      coordinates,
      metaState,
      buttonState,
      xPrecision,
      yPrecision,
      deviceId,
      edgeFlags,
      source,
      root.display?.displayId ?: 0,
      flags,
      classification,
    ) else MotionEvent.obtain(
      delta + downTime,
      time(0),
      action,
      pointerCount,
      properties,
      coordinates,
      metaState,
      buttonState,
      xPrecision,
      yPrecision,
      deviceId,
      edgeFlags,
      source,
      flags,
    )
    // The base event holds the oldest sample, and the last batch is the current one. Example: with
    // historySize 2 the event gets history 0, then history 1, then the current sample.
    for (history in 1..historySize) {
      write(history)
      event.addBatch(time(history), coordinates, metaState)
    }
    // The coordinates were written as screen positions, and offsetting by the negative difference
    // brings the local positions back to those of the source event.
    event.offsetLocation(-transformX, -transformY)
    return event
  }

  // Touch events held back while contact handlers decide, replayed later with a time shift.
  private class InputReplay(event: MotionEvent) {
    /**
     * Starts with a copy of the held down. Live events that arrive meanwhile are appended and
     * removed as they are replayed.
     */
    val events = ArrayDeque<MotionEvent>().apply { add(MotionEvent.obtain(event)) }
    /**
     * Milliseconds added to every replayed timestamp. It only grows.
     */
    var shift = 0L
    var task: Runnable? = null
    var timeout: Runnable? = null
    var delivered: MotionEvent? = null
    /**
     * Cleared when a gesture finishes so the next queued down is resolved again.
     */
    var contactResolved = false
  }

  private fun changed(value: Boolean) {
    // Listeners hear only real changes, and a copy of the set lets them unsubscribe while being
    // called.
    if (active == value) return
    active = value
    if (!value) nativeOwner = null
    listeners.toList().forEach { it(value) }
  }

  override fun dispatchTouchEvent(event: MotionEvent): Boolean {
    if (!replaying) {
      // While input is held, live events are queued and consumed so they reach views in order
      // after the held ones.
      pendingInput?.let {
        it.events.add(MotionEvent.obtain(event))
        replay(it)
        return true
      }
    }
    resolveContact(event)?.let { return it }
    if (event.actionMasked == MotionEvent.ACTION_DOWN) {
      downX = event.rawX
      downY = event.rawY
      dragReported = false
      changed(true)
    }
    // A second pointer turns this into a multi-touch gesture, which gets no drag report.
    if (event.actionMasked == MotionEvent.ACTION_POINTER_DOWN) dragReported = true
    if (active && !dragReported && event.actionMasked == MotionEvent.ACTION_MOVE && event.pointerCount == 1) {
      val dx = event.rawX - downX
      val dy = event.rawY - downY
      // Compares squared distances. Example: slop 8 gives 64, and dx 6 with dy 6 gives 72, which
      // reports a drag.
      if (dx * dx + dy * dy > touchSlop * touchSlop) {
        dragReported = true
        if (nativeOwner?.get() == null) dragListeners.values.toList().forEach {
          it(Drag(downX, downY, dx, dy))
        }
      }
    }
    return try {
      previous.dispatchTouchEvent(event)
    } catch (error: Throwable) {
      // Ending events still clear the active state before the error is rethrown.
      if (event.actionMasked == MotionEvent.ACTION_UP || event.actionMasked == MotionEvent.ACTION_CANCEL || event.actionMasked == MotionEvent.ACTION_DOWN) changed(false)
      throw error
    }.also {
      // A down that nothing consumed means no view took the gesture, so it ends at once.
      if (
        event.actionMasked == MotionEvent.ACTION_UP ||
        event.actionMasked == MotionEvent.ACTION_CANCEL ||
        (event.actionMasked == MotionEvent.ACTION_DOWN && !it)
      ) changed(false)
    }
  }

  override fun onWindowFocusChanged(hasFocus: Boolean) {
    // Losing focus drops held input, ends any gesture and releases the native owner before the
    // previous callback is told.
    if (!hasFocus) {
      cancelInput()
      changed(false)
      nativeOwner = null
    }
    previous.onWindowFocusChanged(hasFocus)
  }
  /**
   * The remaining callbacks pass straight to the wrapped callback.
   */
  override fun dispatchGenericMotionEvent(event: MotionEvent?): Boolean = previous.dispatchGenericMotionEvent(event)
  override fun dispatchKeyEvent(event: KeyEvent?): Boolean = previous.dispatchKeyEvent(event)
  override fun dispatchKeyShortcutEvent(event: KeyEvent?): Boolean = previous.dispatchKeyShortcutEvent(event)
  override fun dispatchPopulateAccessibilityEvent(event: AccessibilityEvent?): Boolean = previous.dispatchPopulateAccessibilityEvent(event)
  override fun dispatchTrackballEvent(event: MotionEvent?): Boolean = previous.dispatchTrackballEvent(event)
  override fun onActionModeFinished(mode: ActionMode?) = previous.onActionModeFinished(mode)
  override fun onActionModeStarted(mode: ActionMode?) = previous.onActionModeStarted(mode)
  override fun onAttachedToWindow() = previous.onAttachedToWindow()
  override fun onContentChanged() = previous.onContentChanged()
  override fun onCreatePanelMenu(featureId: Int, menu: Menu): Boolean = previous.onCreatePanelMenu(featureId, menu)
  override fun onCreatePanelView(featureId: Int): View? = previous.onCreatePanelView(featureId)
  override fun onDetachedFromWindow() = previous.onDetachedFromWindow()
  override fun onMenuItemSelected(featureId: Int, item: MenuItem): Boolean = previous.onMenuItemSelected(featureId, item)
  override fun onMenuOpened(featureId: Int, menu: Menu): Boolean = previous.onMenuOpened(featureId, menu)
  override fun onPanelClosed(featureId: Int, menu: Menu) = previous.onPanelClosed(featureId, menu)
  override fun onPreparePanel(featureId: Int, view: View?, menu: Menu): Boolean = previous.onPreparePanel(featureId, view, menu)
  override fun onSearchRequested(): Boolean = previous.onSearchRequested()
  override fun onSearchRequested(event: SearchEvent?): Boolean = previous.onSearchRequested(event)
  override fun onWindowAttributesChanged(attrs: WindowManager.LayoutParams?) = previous.onWindowAttributesChanged(attrs)
  override fun onWindowStartingActionMode(callback: ActionMode.Callback?): ActionMode? = previous.onWindowStartingActionMode(callback)
  override fun onWindowStartingActionMode(callback: ActionMode.Callback?, type: Int): ActionMode? = previous.onWindowStartingActionMode(callback, type)
}
