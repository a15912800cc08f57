package com.jalvibex.library.interception.input;

import android.app.Activity;
import android.os.SystemClock;
import android.util.SparseArray;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.jalvibex.library.shared.trackers.JalvibexTrackerActivity;
import com.jalvibex.library.shared.util.TimeUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.List;

/**
 * Captures touch, mouse and key input of the app's activity windows: it wraps each resumed
 * activity's Window.Callback (and those already on top when it starts) and hands every pointer or
 * key change to the delegate as an InputEvent. The event is recycled right after the delegate call.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class InputInterceptor {
    private final InputInterceptionDelegate delegate;
    /** Touch id of each pointer that is down, by pointer id. */
    private final SparseArray<String> touchIds = new SparseArray<>();
    private volatile boolean running;

    private final JalvibexTrackerActivity.ActivityEventRunnable activityListener = (eventType, activity, state) -> {
        if (eventType == JalvibexTrackerActivity.EventType.RESUMED) {
            wrap(activity);
        }
    };

    InputInterceptor(@NonNull InputInterceptionDelegate delegate) {
        this.delegate = delegate;
    }

    void start() {
        running = true;
        JalvibexTrackerActivity.getInstance().addListener(activityListener);
        List<Activity> top = JalvibexTrackerActivity.getInstance().getAllTopActivities();
        if (top != null) {
            for (Activity activity : top) {
                wrap(activity);
            }
        }
    }

    /** The wrappers stay on the windows but pass events through untouched once stopped. */
    void stop() {
        running = false;
        JalvibexTrackerActivity.getInstance().removeListener(activityListener);
        synchronized (touchIds) {
            touchIds.clear();
        }
    }

    private void wrap(Activity activity) {
        Window window = activity.getWindow();
        Window.Callback original = window == null ? null : window.getCallback();
        if (original == null || (Proxy.isProxyClass(original.getClass())
                && Proxy.getInvocationHandler(original) instanceof Hook)) {
            return;
        }
        window.setCallback((Window.Callback) Proxy.newProxyInstance(Window.Callback.class.getClassLoader(),
                new Class<?>[]{Window.Callback.class}, new Hook(original, activity.getDisplay() == null ? 0 : activity.getDisplay().getDisplayId())));
    }

    private final class Hook implements InvocationHandler {
        private final Window.Callback original;
        private final int displayId;

        Hook(Window.Callback original, int displayId) {
            this.original = original;
            this.displayId = displayId;
        }

        @Override
        public Object invoke(Object proxy, java.lang.reflect.Method method, Object[] args) throws Throwable {
            if (running && args != null && args.length == 1) {
                try {
                    String name = method.getName();
                    if ("dispatchTouchEvent".equals(name)) {
                        onTouch((MotionEvent) args[0], displayId);
                    } else if ("dispatchGenericMotionEvent".equals(name)) {
                        onGenericMotion((MotionEvent) args[0], displayId);
                    } else if ("dispatchKeyEvent".equals(name)) {
                        onKey((KeyEvent) args[0], displayId);
                    }
                } catch (RuntimeException ignored) {
                    // Capture must never break the app's input handling.
                }
            }
            try {
                return method.invoke(original, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }
    }

    private void onTouch(MotionEvent ev, int displayId) {
        InputEventStage stage = InputUtils.toMaskedStage(ev.getActionMasked());
        if (stage == null) return;
        if (stage == InputEventStage.Move) {
            for (int i = 0; i < ev.getPointerCount(); i++) {
                post(stage, ev, i, displayId);
            }
        } else {
            post(stage, ev, ev.getActionIndex(), displayId);
        }
    }

    private void post(InputEventStage stage, MotionEvent ev, int index, int displayId) {
        int pointerId = ev.getPointerId(index);
        String id;
        synchronized (touchIds) {
            id = touchIds.get(pointerId);
            if (stage == InputEventStage.Start || id == null) {
                id = InputUtils.randomString();
                touchIds.put(pointerId, id);
            }
            if (stage == InputEventStage.End) {
                touchIds.remove(pointerId);
            }
        }
        InputEvent event = InputEvent.obtain();
        event.type = stage;
        event.id = id;
        event.timestamp = toWallTime(ev.getEventTime());
        event.displayId = displayId;
        event.x = ev.getRawX(index);
        event.y = ev.getRawY(index);
        event.source = ev.getSource();
        InputUtils.fillPointerData(ev, index, event);
        dispatch(event);
    }

    private void onGenericMotion(MotionEvent ev, int displayId) {
        if ((ev.getSource() & InputDevice.SOURCE_CLASS_POINTER) == 0) return;
        InputEventStage stage = InputUtils.toHoverStage(ev.getActionMasked());
        if (stage == null) return;
        InputEvent event = InputEvent.obtain();
        event.type = stage;
        event.id = InputUtils.randomString();
        event.timestamp = toWallTime(ev.getEventTime());
        event.displayId = displayId;
        event.x = ev.getRawX(0);
        event.y = ev.getRawY(0);
        event.button = ev.getButtonState();
        event.source = ev.getSource();
        event.scrollAmount = ev.getAxisValue(MotionEvent.AXIS_VSCROLL);
        InputUtils.fillPointerData(ev, 0, event);
        dispatch(event);
    }

    private void onKey(KeyEvent ev, int displayId) {
        InputEventStage stage = InputUtils.toKeyStage(ev.getAction());
        if (stage == null) return;
        InputEvent event = InputEvent.obtain();
        event.type = stage;
        event.id = InputUtils.randomString();
        event.timestamp = toWallTime(ev.getEventTime());
        event.displayId = displayId;
        event.tool = InputUtils.TOOL_KEY;
        event.source = ev.getSource();
        event.keyCode = ev.getKeyCode();
        event.metaState = ev.getMetaState();
        dispatch(event);
    }

    /** Input event times are on the uptime clock; the wall time is taken against it. */
    private static long toWallTime(long uptimeMillis) {
        return TimeUtils.monotonicWallTimeMillis() - (SystemClock.uptimeMillis() - uptimeMillis);
    }

    private void dispatch(InputEvent event) {
        try {
            delegate.onNewInputEvent(event);
        } finally {
            event.recycle();
        }
    }
}
