/*
 * Records the app's touches as begin, move and end events in screen coordinates converted to dp,
 * and watches the app's windows for dialogs and popups. Each activity start places a transparent
 * full-size overlay on the decor view. Outside excluded activities that overlay is a FrameLayout
 * that records each touch and hands it on to its siblings. A fixed-rate poll on the UI thread
 * reads the window list by reflection, counts dialog windows to record close times and focus, and
 * hooks each newly appeared window: popups get a wrapped touch interceptor, and application-type
 * dialogs get an overlay plus a root listener. Recording happens only between resume() and
 * pause(), and touch ids come from a counter persisted in preferences.
 */
package com.jalvibex.library.events.touches;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.jalvibex.library.ActivityLifecycleAdapter;
import com.jalvibex.library.EventRecorder;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.R;
import com.jalvibex.library.RequestPermissionsActivity;
import com.jalvibex.library.events.EventsCollector;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.serverapi.data.event.TouchEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.shared.util.UIUtils;
import com.jalvibex.library.ui.BugReportingActivity;
import com.jalvibex.library.ui.EditScreenshotActivity;
import com.jalvibex.library.util.LogWrapper;
import com.jalvibex.library.util.ReflectionUtils;
import com.jalvibex.library.util.ThreadUtils;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class TouchesCollector extends ActivityLifecycleAdapter implements EventsCollector {
    private static final String sLogTag = TouchesCollector.class.getSimpleName();
    private static final boolean sIsVerbose = false;

    /**
     * Matched by prefix against getMapKey(), which appends an identity hash to the class name, so
     * these activities get a plain overlay that records nothing.
     */
    private static final List<String> sExcludedActivities = new ArrayList<>(Arrays.asList(
            RequestPermissionsActivity.class.getName(),
            BugReportingActivity.class.getName(),
            EditScreenshotActivity.class.getName()));
    /**
     * Last touch id handed out, shared by every instance; 0 means not yet loaded from preferences
     * or just wrapped around, and nextTouchId() writes each new value back.
     */
    private static int sTouchCounter = 0;

    /**
     * Held weakly so the poll does not keep a finished activity alive; set on each resume and read
     * by updateDialog() through getActivity().
     */
    private WeakReference<Activity> mActivity;

    /**
     * Starts false, so no touch is recorded and overlays do not intercept until resume() is
     * called.
     */
    private boolean mIsActive;

    /**
     * Window count seen at the previous poll; null until the first successful poll, so windows
     * already open then form the baseline rather than being treated as new.
     */
    private Integer mPreviousWindowCount;
    /**
     * Number of TYPE_APPLICATION windows at the previous poll, compared with the new count to
     * detect a dialog closing.
     */
    private int mLastDialogsCount;

    public TouchesCollector() {
        // Only an instance created while the counter is still zero reads the stored value; later
        // instances continue the sequence already in memory.
        if (sTouchCounter == 0){
            sTouchCounter = JalvibexCore.getInstance().getPreferences().getTouchCounter();
        }
        // Every 100 ms, starting 100 ms from now, the window check is moved onto the UI thread,
        // where the view hierarchy may be accessed.
        JalvibexCore.getInstance().getScheduler()
                .scheduleAtFixedRate(new Runnable() {
                    @Override
                    public void run() {
                        ThreadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateDialog();
                            }
                        });
                    }
                }, 100, 100, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onActivityResumed(Activity activity){
        mActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Runs on every start; setTouchListener() finds an existing overlay by id, so returning to
        // an activity does not add a second one.
        ViewGroup decorView = getDecorView(activity);
        setTouchListener(decorView, isExcluded(activity), false);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    @Override
    public void pause() {
        mIsActive = false;
    }

    @Override
    public void resume() {
        mIsActive = true;
    }

    @Override
    public HashMap<String, TraceEvent> getEventsState() {
        return null;
    }

    /**
     * Registered on activity overlays only; it ignores layouts with a zero right or bottom edge
     * and passes right and bottom as the new width and height.
     */
    private final View.OnLayoutChangeListener mLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if (right == 0 || bottom == 0) return;
            if (JalvibexCore.getInstance().getSystemInfoCollector() == null){
                LogWrapper.warn(sLogTag, "System generator is null in mLayoutChangeListener.onLayoutChange()", Scope.Generation);
            }else {
                JalvibexCore.getInstance().getSystemInfoCollector().updateRotationAngle(right, bottom);
            }
        }
    };

    /**
     * The overlay id marks a decor view as already handled, so creation, including the dialog root
     * listener, happens once per decor view. Removing the layout listener before adding it keeps a
     * single registration however often an activity starts.
     */
    private void setTouchListener(ViewGroup decorView, boolean isActivityExcluded, boolean isDialog){
        View invisibleView = decorView.findViewById(R.id.jalvibex_invisible_view);
        if (null == invisibleView){
            // In case of excluded activity just add simple view.
            invisibleView = isActivityExcluded ? new View(decorView.getContext()) :
                    new ViewSubclass(decorView.getContext());
            invisibleView.setId(R.id.jalvibex_invisible_view);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            invisibleView.setLayoutParams(layoutParams);
            invisibleView.setBackgroundColor(JalvibexCore.getInstance().getApplication().getResources().getColor(android.R.color.transparent));
            decorView.addView(invisibleView);
            // Dialogs get a ViewSubclass overlay as well as a listener on the decor view itself.
            if (isDialog){
                decorView.setOnTouchListener(new DialogRootViewTouchListener(decorView));
            }
        }
        if (!isDialog){
            invisibleView.removeOnLayoutChangeListener(mLayoutChangeListener);
            invisibleView.addOnLayoutChangeListener(mLayoutChangeListener);
        }
    }

    /**
     * Returns false for null. Example: a key made of the BugReportingActivity class name followed
     * by its identity hash starts with that name, so the loop stops at that entry and returns
     * true.
     */
    private boolean isExcluded(Activity activity){
        if (null == activity) return false;
        String activityKey = getMapKey(activity);
        boolean result = false;
        for (int i = 0; i < sExcludedActivities.size(); ++i){
            if (activityKey.startsWith(sExcludedActivities.get(i))) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Polled every 100 ms. The rotation update comes before the activity check, so it also runs
     * when there is no usable activity. Everything after it reads the private global window
     * manager by reflection and returns quietly if that object or its view list is null. Any
     * reflection failure is logged and leaves mPreviousWindowCount unchanged for that tick.
     */
    private void updateDialog(){
        // Called even when app is in background.
        updateRotationAngle();
        if (!UIUtils.canBeUsed(getActivity())) return;

        try {
            WindowManager windowManager = (WindowManager) JalvibexCore.getInstance().getApplication().getSystemService(Context.WINDOW_SERVICE);
            Field globalField = TouchesReflectionHelper.getGlobalField();
            Object globalWindowManager = globalField.get(windowManager);
            if (null == globalWindowManager) return;

            List<?> windowList = TouchesReflectionHelper.getViews(globalWindowManager);
            if (null == windowList) return;

            updateLastDialogsCount(windowList);

            // still need to track window changes because they could be not based on dialog.
            if (mPreviousWindowCount != null && windowList.size() > mPreviousWindowCount){
                //new window appeared
                View windowDecorView = (View) windowList.get(windowList.size() - 1);
                // Only the last entry in the list is passed. Example: a count of 3 at the last
                // poll and 4 now passes the view at index 3.
                updateDialog(windowDecorView);
            }
            // Recorded even when the count shrinks, so later growth is measured from the smaller
            // size.
            mPreviousWindowCount = windowList.size();
        } catch (Exception ex) {
            LogWrapper.logException(sLogTag, "Failed to update touches overlay.", ex);
        }
    }

    /**
     * Reports the display's current pixel size to the system info collector; skipped when that
     * collector is not yet available.
     */
    private void updateRotationAngle(){
        JalvibexCore core = JalvibexCore.getInstance();
        if (core.getSystemInfoCollector() == null) return;
        DisplayMetrics metrics = core.getDeviceInfo().getDisplayMetrics(core.getApplication());
        core.getSystemInfoCollector().updateRotationAngle(metrics.widthPixels, metrics.heightPixels);
    }

    /**
     * Counts TYPE_APPLICATION windows, the type dialogs use, and ORs window focus across every app
     * window. Example: 2 dialogs last time and 1 now sets both close timestamps; 1 and then 0 sets
     * only the first, since no dialog remains.
     */
    private void updateLastDialogsCount(List<?> windowList){
        if (windowList == null) return;

        int dialogsCount = 0;
        boolean appWindowHasFocus = false;
        for (Object windowView : windowList){
            // There can be views from outside of app, so skip anything of unexpected type
            // instead of relying on try/catch, which is slow.
            if (!(windowView instanceof View)) continue;
            View view = (View)windowView;
            if (!(view.getLayoutParams() instanceof WindowManager.LayoutParams)) continue;
            // Focus is collected before the type check, so a focused window of any type counts.
            appWindowHasFocus |= view.hasWindowFocus();
            WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) view.getLayoutParams();
            if (layoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION){
                dialogsCount++;
            }
        }
        if (mLastDialogsCount > dialogsCount){
            // we are interested in dialogues close. Use it to filter screenshots.
            JalvibexCore.getInstance().state.updateCloseDialogTimestamp();
        }
        if (dialogsCount > 0 && mLastDialogsCount > dialogsCount){
            // we are interested in non modal dialogues close. Use it to filter videos.
            JalvibexCore.getInstance().state.updateCloseNotOnlyDialogTimestamp();
        }
        // Written on every poll, so it turns false as soon as no listed window has focus.
        JalvibexCore.getInstance().state.setAppWindowHasFocus(appWindowHasFocus);
        mLastDialogsCount = dialogsCount;
    }

    /**
     * Called with the window that just appeared; views whose layout params are not window params
     * are ignored.
     */
    private void updateDialog(View newWindowDecorView) {
        if (!(newWindowDecorView.getLayoutParams() instanceof WindowManager.LayoutParams)) return;

        final WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) newWindowDecorView.getLayoutParams();
        // Popup windows get their own touch interceptor; other windows of application type get touches tracked on them.
        if (handleNewPopupWindow(newWindowDecorView)) return;
        // also handle custom dialogs.
        if (layoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION) {
            if (newWindowDecorView instanceof ViewGroup){
                // The dialog flag adds the root listener and leaves out the rotation layout
                // listener.
                setTouchListener((ViewGroup)newWindowDecorView, false, true);
            }
        }
    }

    /**
     * Returns true when the window belongs to a PopupWindow, including one already hooked, so the
     * caller skips the dialog path. The outer instance is read through the synthetic field of a
     * non-static inner class. The popup's current interceptor is wrapped only if it is not already
     * a PopupWindowTouchListener, which prevents nesting. A reflection failure is logged and
     * yields false.
     */
    private boolean handleNewPopupWindow(View newWindowDecorView){
        // begin with check by name to improve performance.
        if (newWindowDecorView.getClass().getName().contains("$")) {
            // inner class can be PopupWindow
            try {
                Field outerClassField = ReflectionUtils.getOuterClassInstanceField(newWindowDecorView);
                Object outerInstance = outerClassField.get(newWindowDecorView);
                if (!(outerInstance instanceof PopupWindow)) return false;
                PopupWindow popupWindow = (PopupWindow)outerInstance;
                Field field = TouchesReflectionHelper.getTouchInterceptorField();
                Object touchInterceptor = field.get(popupWindow);
                if (!(touchInterceptor instanceof PopupWindowTouchListener)){
                    PopupWindowTouchListener listener = new PopupWindowTouchListener(newWindowDecorView);
                    listener.mDelegate = (View.OnTouchListener) touchInterceptor;
                    popupWindow.setTouchInterceptor(listener);
                }
                return true;
            }catch (Exception ex){
                LogWrapper.logException(sLogTag, "Failed to get this$0 field for " + newWindowDecorView.getClass().getSimpleName(), ex, Scope.Generation);
            }
        }
        return false;
    }

    /**
     * Records only the down of each gesture and posts a copy turned into an up 100 ms later, so
     * each begin gets an end. It returns false, so the touch is never consumed here.
     */
    private class DialogRootViewTouchListener implements View.OnTouchListener {
        private GenerateTouchEventHelper mHelper;

        public DialogRootViewTouchListener(View rootView) {
            this.mHelper = new GenerateTouchEventHelper(rootView);
        }

        @Override
        public boolean onTouch(final View view, final MotionEvent motionEvent) {
            if (motionEvent.getActionMasked() == MotionEvent.ACTION_DOWN) {
                mHelper.registerTouchEvent(motionEvent, view);
                final MotionEvent upEvent = MotionEvent.obtain(motionEvent);
                // The pointer index is packed into the action bits. For index 1 the action becomes
                // 0x101, which reads back as ACTION_UP with action index 1, so the end is matched
                // to the same pointer.
                upEvent.setAction(MotionEvent.ACTION_UP | motionEvent.getActionIndex() << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
                view.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mHelper.registerTouchEvent(upEvent, view);
                        // Recycled after use because it came from MotionEvent.obtain().
                        upEvent.recycle();
                    }
                }, 100);
            }
            return false;
        }
    }

    /**
     * Installed as a popup's touch interceptor; it records every event and leaves consumption to
     * the interceptor it replaced.
     */
    private class PopupWindowTouchListener implements View.OnTouchListener{
        private final GenerateTouchEventHelper mHelper;
        private View.OnTouchListener mDelegate;

        PopupWindowTouchListener(View rootView) {
            mHelper = new GenerateTouchEventHelper(rootView);
        }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            mHelper.registerTouchEvent(motionEvent, view);
            // The popup's previous interceptor, if any, decides whether the touch is consumed.
            return mDelegate != null && mDelegate.onTouch(view, motionEvent);
        }
    }

    /**
     * Turns one view's MotionEvents into TouchEvents, keyed by pointer id in mCurrentTouches so
     * that moves and ends reuse the id their begin received. The view's screen offset is read on
     * first use and cached until that view's layout changes.
     */
    private class GenerateTouchEventHelper {
        private final int[] mLocationOnScreen = new int[2];
        private final SparseArray<TouchEvent> mCurrentTouches = new SparseArray<>();
        private boolean mIsLocationInitialized;


        public GenerateTouchEventHelper(View view) {
            // Removing before adding avoids registering the same listener twice on this view.
            view.removeOnLayoutChangeListener(mHelperLayoutChangeListener);
            view.addOnLayoutChangeListener(mHelperLayoutChangeListener);
        }

        /**
         * Does nothing while inactive. With secure mode on, downs are skipped entirely, so no
         * pointer enters the map and later moves and ends for it emit nothing; the missing-down
         * warning is silenced for that case.
         */
        void registerTouchEvent(MotionEvent motionEvent, View view){
            if (!mIsActive) return;
            EventRecorder eventsManager = JalvibexCore.getInstance().getEventRecorder();

            updateLocationOnScreen(view);

            final int action = motionEvent.getActionMasked();
            TouchEvent serverApiTouchEvent = null;

            float displayDensity =
                    JalvibexCore.getInstance().getDeviceInfo().getDensity(JalvibexCore.getInstance().getApplication());

            boolean isDevelopment = JalvibexCore.getInstance().isSecureMode();

            if (!((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) && isDevelopment)) {
                switch (action) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        int index = motionEvent.getActionIndex();
                        int id = motionEvent.getPointerId(index);

                        // A repeated id is only warned about; the new begin replaces the stored
                        // one.
                        if (null != mCurrentTouches.get(id)) {
                            LogWrapper.warn(sLogTag, "mCurrentTouches already contains key = " + id);
                        }
                        serverApiTouchEvent = new TouchEvent(System.currentTimeMillis());
                        serverApiTouchEvent.type = TouchEvent.Type.Begin.toString();
                        serverApiTouchEvent.id = Integer.toString(nextTouchId());
                        serverApiTouchEvent.x = getServerApiEventX(motionEvent.getX(index), displayDensity);
                        serverApiTouchEvent.y = getServerApiEventY(motionEvent.getY(index), displayDensity);
                        eventsManager.addTouchEvent(serverApiTouchEvent);
                        mCurrentTouches.put(id, serverApiTouchEvent);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int pointerCount = motionEvent.getPointerCount();
                        for (int i = 0; i < pointerCount; ++i)
                        {
                            id = motionEvent.getPointerId(i);

                            TouchEvent oldApiTouchEvent = mCurrentTouches.get(id);
                            if (null == oldApiTouchEvent) {
                                if (!isDevelopment) {
                                    LogWrapper.warn(sLogTag, "Didn't find ACTION_DOWN event for ACTION_MOVE event");
                                }
                            } else {
                                int x = getServerApiEventX(motionEvent.getX(i), displayDensity);
                                int y = getServerApiEventY(motionEvent.getY(i), displayDensity);

                                // A move is sent only when the rounded dp position changes. The
                                // stored begin entry is updated so the next comparison is against
                                // the last sent point.
                                if (oldApiTouchEvent.x != x || oldApiTouchEvent.y != y) {
                                    serverApiTouchEvent = new TouchEvent(System.currentTimeMillis());
                                    serverApiTouchEvent.type = TouchEvent.Type.Move.toString();
                                    serverApiTouchEvent.id = oldApiTouchEvent.id;
                                    oldApiTouchEvent.x = x;
                                    serverApiTouchEvent.x = x;
                                    oldApiTouchEvent.y = y;
                                    serverApiTouchEvent.y = y;
                                    eventsManager.addTouchEvent(serverApiTouchEvent);
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Cancel ends every pointer, so with 3 pointers the loop covers indices 0
                        // to 2; an up covers only its action index.
                        int first = action == MotionEvent.ACTION_CANCEL ? 0 : motionEvent.getActionIndex();
                        int last = action == MotionEvent.ACTION_CANCEL ? motionEvent.getPointerCount() - 1 : first;
                        for (index = first; index <= last; ++index) {
                        id = motionEvent.getPointerId(index);
                        TouchEvent oldApiTouchEvent = mCurrentTouches.get(id);
                        if (null != oldApiTouchEvent) {
                            // Removing the entry frees the pointer id for its next down.
                            mCurrentTouches.remove(id);

                            serverApiTouchEvent = new TouchEvent(System.currentTimeMillis());
                            serverApiTouchEvent.type = TouchEvent.Type.End.toString();
                            serverApiTouchEvent.id = oldApiTouchEvent.id;
                            serverApiTouchEvent.x = getServerApiEventX(motionEvent.getX(index), displayDensity);
                            serverApiTouchEvent.y = getServerApiEventY(motionEvent.getY(index), displayDensity);
                            eventsManager.addTouchEvent(serverApiTouchEvent);
                        }
                        }
                        break;
                }
            }
        }

        /**
         * Reads the offset once; the layout listener clears the flag so that the next event reads
         * it again.
         */
        private void updateLocationOnScreen(final View view){
            if (!mIsLocationInitialized && view != null){
                view.getLocationOnScreen(mLocationOnScreen);
                mIsLocationInitialized = true;
            }
        }

        /**
         * Adds the view's screen offset and converts pixels to dp. Example: x of 150 px with an
         * offset of 30 px at density 3.0 gives round(180 / 3.0) = 60.
         */
        private int getServerApiEventX(float x, float displayDensity){
            return Math.round((x + mLocationOnScreen[0]) / displayDensity);
        }

        /**
         * Same conversion for y, using the vertical offset.
         */
        private int getServerApiEventY(float y, float displayDensity){
            return Math.round((y + mLocationOnScreen[1]) / displayDensity);
        }

        private final View.OnLayoutChangeListener mHelperLayoutChangeListener = new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                mIsLocationInitialized = false;
            }
        };
    }

    private ViewGroup getDecorView(Activity activity) {
        return (ViewGroup) activity.getWindow().getDecorView();
    }

    /**
     * Class name followed by the identity hash; only its prefix matters to isExcluded().
     */
    private String getMapKey(Activity activity) {
        return activity.getClass().getName() + System.identityHashCode(activity);
    }

    /**
     * Counts up, wrapping from Integer.MAX_VALUE to 0, and saves every value so numbering
     * continues after a restart. Example: a stored 41 gives id 42 and saves 42.
     */
    private static int nextTouchId() {
        if (sTouchCounter == Integer.MAX_VALUE) sTouchCounter = 0;
        else ++sTouchCounter;

        JalvibexCore.getInstance().getPreferences().setTouchCounter(sTouchCounter);
        return sTouchCounter;
    }

    /**
     * Null when no activity has resumed yet or the last one has been collected.
     */
    private Activity getActivity(){
        return mActivity == null ? null : mActivity.get();
    }

    /**
     * The recording overlay. While active it claims the touch and forwards it to each sibling in
     * child order, stopping at the first sibling that consumes it.
     */
    private class ViewSubclass extends FrameLayout {
        private final GenerateTouchEventHelper mHelper;

        public ViewSubclass(Context context) {
            this(context, null);
        }

        public ViewSubclass(Context context, AttributeSet attrs) {
            this(context, attrs, 0);
        }

        public ViewSubclass(Context context, AttributeSet attrs, int defStyleAttr) {
            super(context, attrs, defStyleAttr);
            mHelper = new GenerateTouchEventHelper(this);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            if (mIsActive) {
                mHelper.registerTouchEvent(event, this);
                // Returning true whenever the parent is a view group keeps the gesture's later
                // events coming here, since this view claimed the down.
                boolean result = (getParent() instanceof ViewGroup);
                if (result){
                    ViewGroup parent = (ViewGroup)getParent();
                    for (int i = 0; i < parent.getChildCount(); ++i){
                        View child = parent.getChildAt(i);
                        if (child == this) {
                            continue;
                        }
                        if (child.dispatchTouchEvent(event)){
                            break;
                        }
                    }
                }
                return result;
            } else {
                // When inactive it returns false, so the decor view passes touches on to its other
                // children as usual.
                return false;
            }
        }
    }
}
