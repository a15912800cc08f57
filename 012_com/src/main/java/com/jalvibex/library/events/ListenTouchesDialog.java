/*
 * Shows a full-screen translucent dialog above the app's windows, passes each touch it receives to
 * an optional listener, and then re-dispatches the touch to another window. Forwarding gets a list
 * of root views through TouchesReflectionHelper and walks it from the end. It picks the first
 * focused window, or a non-base window that holds the touch. It shifts the event's coordinates
 * from this dialog's content view into that window's screen position and dispatches it there. For
 * single-pointer gestures, the window chosen on a down event is remembered so later events of that
 * gesture reach it even outside its bounds.
 */
package com.jalvibex.library.events;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.jalvibex.library.R;
import com.jalvibex.library.util.DeviceInfoProvider;
import com.jalvibex.library.util.LogWrapper;

import java.lang.ref.WeakReference;
import java.util.List;

public class ListenTouchesDialog extends Dialog {

    private static final String sLogTag = ListenTouchesDialog.class.getSimpleName();

    private static final int X_LOCATION_INDEX = 0;
    private static final int Y_LOCATION_INDEX = 1;

    /**
     * Cached screen position of mContentView; it is shared with callers of getLocationOnScreen and
     * recomputed after the layout listener clears mIsLocationInitialized.
     */
    private final int[] mLocationOnScreen = new int[2];
    /**
     * Reused across calls; transformAndDispatch applies a translation and then its inverse, so
     * between calls it holds a net zero translation.
     */
    private final Matrix mMatrix = new Matrix();
    /**
     * Scratch buffer for the candidate window's screen position, overwritten on every loop pass in
     * notifyTargetView.
     */
    private final int[] mRootViewLocation = new int[2];
    private final Rect mVisibleWindowRect = new Rect();
    /**
     * Maps pointer 0's id to the window chosen on its down event. Weak references make
     * getViewFromMap return null once that window view has been collected.
     */
    private final SparseArray<WeakReference<View>> mTouchIdToViewMap = new SparseArray<>();
    private final View mContentView;

    private ListenTouchesInfoProvider mInfoProvider = null;
    private View.OnTouchListener mOnTouchListener = null;
    private boolean mIsLocationInitialized = false;
    /**
     * Re-entrancy guard: a nested dispatchTouchEvent call made while one is running returns false
     * and forwards nothing.
     */
    private boolean mIsDispatchingTouchEvent = false;

    /**
     * The translucent theme, no title and an always-hidden soft input make the dialog an invisible
     * layer over the app. The layout listener keeps the cached content-view position current.
     */
    public ListenTouchesDialog(Context context, ListenTouchesInfoProvider infoProvider) {
        super(context, android.R.style.Theme_Translucent);
        mInfoProvider = infoProvider;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.listen_touches_dialog);
        mContentView = this.findViewById(R.id.contentView);
        mContentView.addOnLayoutChangeListener(mLayoutChangeListener);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    public void setOnTouchListener(View.OnTouchListener onTouchListener) {
        mOnTouchListener = onTouchListener;
    }

    /**
     * Returns the shared array itself, not a copy, so callers must not modify it. It is read
     * lazily on first use after each layout change.
     */
    public int[] getLocationOnScreen() {
        if (!mIsLocationInitialized) {
            mContentView.getLocationOnScreen(mLocationOnScreen);
            mIsLocationInitialized = true;
        }
        return mLocationOnScreen;
    }

    /**
     * Never calls super, so the dialog's own views never see the event. It returns true whenever
     * it is not re-entered, whatever the listener or forwarding returned.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        if (mIsDispatchingTouchEvent) {
            return false;
        }
        mIsDispatchingTouchEvent = true;

        if (mOnTouchListener != null) {
            mOnTouchListener.onTouch(mContentView, ev);
        }
        notifyTargetView(ev);

        mIsDispatchingTouchEvent = false;

        return true;
    }

    // Forwards the touch to the topmost other window that should receive it
    private boolean notifyTargetView(MotionEvent ev) {
        // The global window-manager object is read by reflection from the dialog's WindowManager.
        // If it is null, there is nothing to search.
        WindowManager globalWm = this.getWindow().getWindowManager();
        try {
            Object instance = TouchesReflectionHelper.getGlobalField().get(globalWm);
            if (instance == null) {
                return false;
            }
            List<?> viewObjects = TouchesReflectionHelper.getViews(instance);
            // With fewer than two views there can be no window besides this dialog's own.
            if (viewObjects == null || viewObjects.size() < 2) {
                return false;
            }

            // Multi-pointer events skip the remembered-target lookup and the map updates, and are
            // matched only by focus or by pointer 0's coordinates.
            boolean pass = ev.getPointerCount() != 1;
            boolean result = false;
            View ownView = this.getWindow().getDecorView();
            for (int i = viewObjects.size() - 1; i >= 0; --i) {
                View view = (View) viewObjects.get(i);
                if (view == null || view == ownView) {
                    continue;
                }

                View possibleTarget = pass ? null : getViewFromMap(ev.getPointerId(0));
                // A window with focus takes the event at once, wherever the touch lies.
                if (view.hasWindowFocus()) {
                    getViewLocationOnScreen(view, mRootViewLocation);
                    transformAndDispatch(view, mRootViewLocation, ev);
                    return true;
                } else if (view.getLayoutParams() instanceof WindowManager.LayoutParams) {
                    WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();

                    // Unfocused base application windows are never targets.
                    if (lp.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                        continue;
                    }

                    // A window whose context wraps an Activity is skipped when it is the view the
                    // info provider returns for that Activity.
                    if (view.getContext() instanceof ContextThemeWrapper) {
                        Context context = ((ContextThemeWrapper) view.getContext()).getBaseContext();
                        if (context instanceof Activity) {
                            View dialogSelectedView = null;
                            dialogSelectedView = mInfoProvider.getListenTouchesDialogView((Activity) context);
                            if (view == dialogSelectedView) {
                                continue;
                            }
                        }
                    }

                    getViewLocationOnScreen(view, mRootViewLocation);

                    // Chosen if it is the window remembered for pointer 0, which keeps a drag
                    // going to it after leaving its bounds, or if the touch falls inside it.
                    if (possibleTarget == view
                            || isTouchInsideView(view, mRootViewLocation, ev)) {

                        int action = ev.getActionMasked();
                        // A down event resets the map to hold only pointer 0's target, and an up
                        // event removes it, so the map holds at most one entry per gesture.
                        if (!pass && (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN)) {
                            mTouchIdToViewMap.clear();
                            // add only first pointer to map
                            mTouchIdToViewMap.put(ev.getPointerId(0), new WeakReference<View>(view));
                        } else if (!pass && (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)) {
                            // remove first pointer from map
                            mTouchIdToViewMap.remove(ev.getPointerId(0));
                        }
                        transformAndDispatch(view, mRootViewLocation, ev);
                        return true;
                    }
                }
            }
            // Reached only when no view took the event; result is never set to true in the loop.
            return result;
        } catch (Exception e) {
            // Any reflection or dispatch failure is logged, and the touch is dropped.
            LogWrapper.logException(sLogTag, "Failed to dispatch touch event", e);
            return false;
        }
    }

    /**
     * Returns null when the id has no entry or when its window has been collected.
     */
    private View getViewFromMap(int key) {
        WeakReference<View> weakReference = mTouchIdToViewMap.get(key);
        return weakReference == null ? null : weakReference.get();
    }

    /**
     * Converts pointer 0 from content-view coordinates to screen coordinates, then tests inclusive
     * bounds. Example: content at (0,63) and touch (100,200) give (100,263); a window at (50,200)
     * sized 300x400 spans x 50..350 and y 200..600, so the touch is inside.
     */
    private boolean isTouchInsideView(View view, int[] location, MotionEvent ev) {
        int[] dialogContentViewLocation = getLocationOnScreen();
        PointF point = new PointF(ev.getX() + dialogContentViewLocation[X_LOCATION_INDEX], ev.getY() + dialogContentViewLocation[Y_LOCATION_INDEX]);
        return point.x >= location[X_LOCATION_INDEX] && point.y >= location[Y_LOCATION_INDEX]
                && point.x <= (location[X_LOCATION_INDEX] + view.getWidth())
                && point.y <= (location[Y_LOCATION_INDEX] + view.getHeight());
    }

    /**
     * Shifts the event by the content origin minus the window origin and modifies it in place.
     * Example: content at (0,63) and window at (50,200) give a shift of (-50,-137), so (100,200)
     * becomes (50,63). The last two translations undo the first two, so the matrix is neutral
     * again for the next call.
     */
    private void transformAndDispatch(View view, int[] location, MotionEvent ev) {
        int[] dialogContentViewLocation = getLocationOnScreen();
        mMatrix.postTranslate(dialogContentViewLocation[X_LOCATION_INDEX], dialogContentViewLocation[Y_LOCATION_INDEX]);
        mMatrix.postTranslate(-location[X_LOCATION_INDEX], -location[Y_LOCATION_INDEX]);
        ev.transform(mMatrix);
        mMatrix.postTranslate(-dialogContentViewLocation[X_LOCATION_INDEX], -dialogContentViewLocation[Y_LOCATION_INDEX]);
        mMatrix.postTranslate(location[X_LOCATION_INDEX], location[Y_LOCATION_INDEX]);
        view.dispatchTouchEvent(ev);
    }

    /**
     * Prefers the computed position for gravity-placed dialogs and falls back to the view's
     * reported screen location.
     */
    private void getViewLocationOnScreen(View view, int[] outLocation) {
        if (!getViewLocationOnScreenFromViewRootImpl(view, outLocation)) {
            view.getLocationOnScreen(outLocation);
        }
    }

    /**
     * Computes only the y position of TYPE_APPLICATION windows with centre or bottom vertical
     * gravity, in portrait with no keyboard shown. Other cases return false so the caller asks the
     * view directly. x still comes from getLocationOnScreen.
     */
    private boolean getViewLocationOnScreenFromViewRootImpl(View view, int[] outLocation) {
        if (!(view.getLayoutParams() instanceof WindowManager.LayoutParams)) {
            return false;
        }
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) view.getLayoutParams();
        int verticalGravity = lp.gravity & Gravity.VERTICAL_GRAVITY_MASK;
        if ((verticalGravity != Gravity.CENTER_VERTICAL && verticalGravity != Gravity.BOTTOM)
                || lp.type != WindowManager.LayoutParams.TYPE_APPLICATION) {
            return false;
        }

        DisplayMetrics metrics = DeviceInfoProvider.getInstance().getDisplayMetrics(this.getContext());
        // Windows as tall as the display, and landscape displays, are left to the view's own
        // location.
        if (view.getHeight() >= metrics.heightPixels
                || metrics.widthPixels > metrics.heightPixels) {
            return false;
        }

        Window window = this.getWindow();
        // The visible frame of this dialog's decor view feeds both the keyboard check and the
        // status bar height.
        window.getDecorView().getWindowVisibleDisplayFrame(mVisibleWindowRect);
        boolean hasSoftKeyboard = isSoftKeyboardShown(metrics, mVisibleWindowRect);
        if (hasSoftKeyboard) {
            return false;
        }

        int statusBarHeight = getStatusBarHeight(mVisibleWindowRect);
        if (view.getHeight() >= metrics.heightPixels - statusBarHeight) {
            return false;
        }

        view.getLocationOnScreen(outLocation);
        // Centre example: display height 1920, status bar 63 and view height 600 give
        // (1920+63-600)/2 = 691 with integer division. Bottom example: a vertical margin of 0.05
        // gives round(0.05*1857) = 93, so y = max(63, 1920-600-93) = 1227.
        if (verticalGravity == Gravity.CENTER_VERTICAL) {
            outLocation[Y_LOCATION_INDEX] = (metrics.heightPixels + statusBarHeight - view.getHeight()) / 2;
        } else {
            int verticalMarginPixels = Math.round(lp.verticalMargin * (metrics.heightPixels - statusBarHeight));
            outLocation[Y_LOCATION_INDEX] = Math.max(statusBarHeight, metrics.heightPixels - view.getHeight() - verticalMarginPixels);
        }

        return true;
    }

    /**
     * The keyboard counts as shown when it takes over 10% of the display height. With 1920 pixels
     * the threshold is 192: a visible height of 1857 leaves 63, so it is not shown; a visible
     * height of 1100 leaves 820, so it is shown.
     */
    private boolean isSoftKeyboardShown(DisplayMetrics metrics, Rect visibleWindowRect) {
        float keyboardVerticalMinFactor = 0.1f;
        int keyboardHeight = metrics.heightPixels - visibleWindowRect.height();
        return keyboardHeight > metrics.heightPixels * keyboardVerticalMinFactor;
    }

    /**
     * Treats the top of the visible frame as the status bar height.
     */
    private int getStatusBarHeight(Rect visibleWindowRect) {
        return visibleWindowRect.top;
    }

    /**
     * Any layout change of the content view invalidates the cached screen position.
     */
    private View.OnLayoutChangeListener mLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            mIsLocationInitialized = false;
        }
    };
}
