/*
 * Wraps a view's existing touch listener so that each ACTION_DOWN is also reported to a
 * TouchTracker, followed 100 ms later by a synthetic release of the same pointer. install reads
 * the current listener by reflection and replaces it with this one. Other actions are not
 * recorded, and every event is still passed to the wrapped listener, whose result is returned.
 */
package com.jalvibex.library;

import android.view.MotionEvent;
import android.view.View;

final class TouchRecorderListener implements View.OnTouchListener {
    private static final String TAG = "Q2";

    private final View.OnTouchListener delegate;

    private final TouchTracker recorder;

    private TouchRecorderListener(View view, ViewTracker tracker, View.OnTouchListener delegate) {
        this.delegate = delegate;
        this.recorder = new TouchTracker(view, tracker);
    }

    static void install(View view, ViewTracker tracker) {
        View.OnTouchListener delegate = TouchReflection.getViewTouchListener(view);
        view.setOnTouchListener(new TouchRecorderListener(view, tracker, delegate));
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        try {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                recorder.dispatch(new MotionEventWrapper(event), view);

                // A copy is taken because the framework may recycle the event once onTouch
                // returns; the delayed task recycles the copy after dispatching it. The pointer
                // index is shifted into the action bits, so index 1 gives ACTION_UP | 0x100.
                MotionEvent clone = MotionEvent.obtain(event);
                clone.setAction(MotionEvent.ACTION_UP | ( event.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT));

                view.postDelayed(() -> {
                    try {
                        recorder.dispatch(new MotionEventWrapper(clone), view);
                    } catch (Throwable e) {
                        Logger.logError(TAG, "Failed to register touch event.", e);
                    } finally {
                        clone.recycle();
                    }
                }, 100);
            }
        } catch (Throwable e) {
            Logger.logError(TAG, "Failed to register touch event.", e);
        }

        if (delegate != null) {
            return delegate.onTouch(view, event);
        }

        // With no delegate the event is not consumed.
        return false;
    }
}
