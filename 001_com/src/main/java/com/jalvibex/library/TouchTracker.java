/*
 * Converts TouchSource actions into Begin, Move and End TouchEvent records and hands them to the
 * core EventRecorder. Each pointer id maps to its last recorded event, so moves reuse the id
 * assigned at Begin and are sent only when something changed, while End or Cancel removes the
 * entry. Coordinates are offset by the content view's screen location, cached until the next
 * layout change, then divided by screen density. The ViewTracker is held weakly, and nothing is
 * recorded once it is gone or disabled.
 */
package com.jalvibex.library;

import android.util.SparseArray;
import android.view.View;

import com.jalvibex.library.serverapi.data.event.TouchEvent;
import com.jalvibex.library.util.DeviceInfoProvider;

import java.lang.ref.WeakReference;

final class TouchTracker {
  private static final String TAG = "T2";

  private final WeakReference<ViewTracker> sessionRef;
  private boolean locationCached = false;
  private final int[] screenLocation = new int[2];
  /**
   * Pointer id to the latest TouchEvent recorded for it; an entry lives from Begin until End or
   * Cancel.
   */
  private final SparseArray activeTouches = new SparseArray<>();

  TouchTracker(View contentView, ViewTracker session) {
    sessionRef = new WeakReference<>(session);

    // Removing before adding keeps a single registration; the listener field is already set here
    // because field initializers run before the constructor body.
    contentView.removeOnLayoutChangeListener(changeListener);
    contentView.addOnLayoutChangeListener(changeListener);
  }

  // Forces the on-screen location to be read again after the next layout change
  private final View.OnLayoutChangeListener changeListener = (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> locationCached = false;

  private void onTouchBegin(TouchSource nativeTouch, float density, EventRecorder eventRecorder) {
    onTouchBegin(nativeTouch, nativeTouch.getActionIndex(), density, eventRecorder);
  }

  private void onTouchBegin(TouchSource nativeTouch, int activeIndex, float density, EventRecorder eventRecorder) {
    ViewTracker session = sessionRef.get();
    if (session == null || !session.isEnabled()) return;

    int nativeId = nativeTouch.getPointerId(activeIndex);
    TouchEvent activeTouch = (TouchEvent) activeTouches.get(nativeId);

    // A pointer id that is still active is only logged; the new Begin replaces it with a fresh
    // sequence id.
    if (activeTouch != null) {
      Logger.logWarning(TAG, "mCurrentTouches already contains key = " + nativeId);
    }

    activeTouch = new TouchEvent(System.currentTimeMillis());
    activeTouch.type = TouchEvent.Type.Begin.toString();
    activeTouch.id = Integer.toString(ViewTracker.nextSequence());
    activeTouch.x = toX(nativeTouch.getX(activeIndex), density);
    activeTouch.y = toY(nativeTouch.getY(activeIndex), density);

    fillPointerDetails(nativeTouch, activeIndex, activeTouch);

    eventRecorder.addTouchEvent(activeTouch);
    // Tells the handler a touch is in progress before the entry is stored.
    if (session.getHandler() != null) {
      session.getHandler().onStateChanged(true);
    }

    activeTouches.put(nativeId, activeTouch);
  }

  private void cacheLocationOnScreen(View contentView) {
    // The location is read once and reused until a layout change clears the flag; a null view
    // keeps the last or initial zero offset.
    if (locationCached || contentView == null) return;

    contentView.getLocationOnScreen(screenLocation);
    locationCached = true;
  }

  private int toX(float x, float density) {
    // E.g. x 100.4 with the view at 20 px and density 2.0 gives round(120.4 / 2) = 60.
    return Math.round((x + screenLocation[0]) / density);
  }

  private int toY(float y, float density) {
    return Math.round((y + screenLocation[1]) / density);
  }

  private void fillPointerDetails(TouchSource touchSource, int index, TouchEvent touchEvent) {
    // Pressure is capped at 1.0, so a reading of 1.3 is stored as 1.0.
    touchEvent.force = Math.min(1.0f, touchSource.getPressure(index));
    touchEvent.majorRadius = touchSource.getTouchMajor(index);
    touchEvent.minorRadius = touchSource.getTouchMinor(index);
    touchEvent.setTool(touchSource.getToolType(index));
  }

  void dispatch(TouchSource ev, View contentView) {
    ViewTracker session = sessionRef.get();
    if (session == null || !session.isEnabled()) return;

    EventRecorder eventRecorder = JalvibexCore.getInstance().getEventRecorder();
    cacheLocationOnScreen(contentView);

    TouchSource.TouchAction action = ev.getAction();
    float density = DeviceInfoProvider.getInstance().getDensity();
    boolean suppressed = JalvibexCore.getInstance().isCapturePaused();

    // While capture is paused no new touch starts, and moves of untracked pointers are skipped
    // below, but moves and ends of tracked pointers still record.
    if (action == TouchSource.TouchAction.Start && suppressed) return;

    switch (action) {
      case Start:
        onTouchBegin(ev, density, eventRecorder);
        break;
      case Move:
        int count = ev.getPointerCount();
        for (int i = 0; i < count; i++) {
          int nativeId = ev.getPointerId(i);
          TouchEvent activeTouch = (TouchEvent) activeTouches.get(nativeId);
          // A pointer moving without a Begin gets one synthesized from this sample, and the change
          // test below compares against it.
          if (activeTouch == null) {
            if (!suppressed) {
              Logger.logWarning(TAG, StringUtils.format2("Didn't find ACTION_DOWN event for ACTION_MOVE event with index = {0}, id = {1}", new Object[]{i, nativeId}));
              onTouchBegin(ev, i, density, eventRecorder);
              activeTouch = (TouchEvent) activeTouches.get(nativeId);
            } else continue;
          }

          float force = Math.min(1.0f, ev.getPressure(i));
          int x = toX(ev.getX(i), density);
          int y = toY(ev.getY(i), density);
          float majorRadius = ev.getTouchMajor(i);
          float minorRadius = ev.getTouchMinor(i);
          int tool = TouchEvent.getTool(ev.getToolType(i));

          // A Move is recorded only if position or tool differ, or if force or either radius
          // shifts by at least 0.001.
          boolean movedEnough = activeTouch.x != x ||
              activeTouch.y != y ||
              activeTouch.tool != tool ||
              Math.abs(activeTouch.force - force) >= 0.001f ||
              Math.abs(activeTouch.majorRadius - majorRadius) >= 0.001f ||
              Math.abs(activeTouch.minorRadius - minorRadius) >= 0.001f;

          if (!movedEnough) continue;

          activeTouch = new TouchEvent(System.currentTimeMillis());
          activeTouch.type = TouchEvent.Type.Move.toString();
          // Keeps the Begin's id, and storing this Move makes it the baseline for the next
          // comparison.
          activeTouch.id = ((TouchEvent) activeTouches.get(nativeId)).id;
          activeTouch.x = x;
          activeTouch.y = y;
          activeTouch.force = force;
          activeTouch.tool = tool;
          activeTouch.majorRadius = majorRadius;
          activeTouch.minorRadius = minorRadius;

          eventRecorder.addTouchEvent(activeTouch);
          activeTouches.put(nativeId, activeTouch);
        }
        break;
      case End:
      case Cancel:
        // A cancel ends every pointer still down, an up only the one at the action index.
        int first = action == TouchSource.TouchAction.Cancel ? 0 : ev.getActionIndex();
        int last = action == TouchSource.TouchAction.Cancel ? ev.getPointerCount() - 1 : first;
        for (int activeIndex = first; activeIndex <= last; activeIndex++) {
        int nativeId = ev.getPointerId(activeIndex);
        TouchEvent activeTouch = (TouchEvent) activeTouches.get(nativeId);
        // Pointers with no tracked Begin, such as those started while capture was paused, produce
        // no End.
        if (activeTouch != null) {
          activeTouches.remove(nativeId);
          if (session.getHandler() != null) {
            // The entry is removed first, so the handler hears false once the last tracked pointer
            // ends, e.g. the third of three pointers in a Cancel.
            session.getHandler().onStateChanged(activeTouches.size() > 0);
          }

          TouchEvent endTouch = new TouchEvent(System.currentTimeMillis());
          endTouch.type = TouchEvent.Type.End.toString();
          endTouch.id = activeTouch.id;
          endTouch.x = toX(ev.getX(activeIndex), density);
          endTouch.y = toY(ev.getY(activeIndex), density);

          fillPointerDetails(ev, activeIndex, endTouch);

          eventRecorder.addTouchEvent(endTouch);
        }
        }
        break;
    }
  }
}
