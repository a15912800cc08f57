package com.jalvibex.library.events;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.util.LruCache;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.R;
import com.jalvibex.library.RequestPermissionsActivity;
import com.jalvibex.library.SendBundleDialogActivity;
import com.jalvibex.library.activity.SettingsActivity;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.TouchEvent;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.LogWrapper;
import com.jalvibex.library.util.SizeCompat;
import com.jalvibex.library.util.ThreadUtils;
import com.jalvibex.library.util.gui.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Keeps an invisible full-screen dialog over each resumed activity, except excluded ones, to
 * observe touches. It records begin, move and end events while active, and tracks orientation
 * through a layout listener.
 */
public class TouchesCollector extends ActivityLifecycleAdapter implements EventsCollector, ListenTouchesInfoProvider {
    private static final String sLogTag = TouchesCollector.class.getSimpleName();

    private static final int MAX_DIALOG_COUNT = 10;
    private static final List<String> sExcludedActivities = new ArrayList<>(Arrays.asList(new String[] {
            RequestPermissionsActivity.class.getName(),
            SettingsActivity.class.getName(),
            SendBundleDialogActivity.class.getName()
    }));

    private final EventsManager mEventsManager;

    private final HashMap<Integer, TouchEvent> mCurrentTouches = new HashMap<>();
    private int touchCounter = 0;
    private boolean mIsActive;

    private Orientations mPreviousOrientation;

    private Activity mActivity;

    private final HashMap<String, TraceEvent> mLastEventsMap = new HashMap<>();

    /**
     * The key is the class name plus the identity hash, so two instances of one activity class get
     * separate entries. Entries are weak references, and at most 10 are kept, with the least
     * recently used evicted.
     */
    private final LruCache<String, WeakReference<ListenTouchesDialog>> mActivityNameToDialogMap = new LruCache<>(MAX_DIALOG_COUNT);
    private ListenTouchesDialog mCurrentDialog;

    private Integer mPreviousWindowCount;

    public TouchesCollector() {
        this.mEventsManager = JalvibexEnvironment.getInstance().getEventsManager();
        // Polls every 100 ms after an initial 100 ms delay. The work is posted to the UI thread
        // because it reads window state and may recreate the dialog.
        JalvibexEnvironment.getInstance().getTimerWorker().scheduleAtFixedRate(new Runnable() {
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
    public View getListenTouchesDialogView(Activity activity) {
        WeakReference<ListenTouchesDialog> dialogReference = mActivityNameToDialogMap.get(getMapKey(activity));

        if (dialogReference == null) {
            return null;
        }

        ListenTouchesDialog dialog = dialogReference.get();
        if (dialog == null) {
            return null;
        }

        return dialog.getWindow().getDecorView();
    }

    @Override
    public void onActivityResumed(Activity activity){
        mActivity = activity;

        String activityName = getMapKey(activity);
        // mActivity is set before the exclusion check, so density and polling use the latest
        // activity even when it gets no overlay.
        if (isExcluded(activityName)) {
            return;
        }

        // A cached dialog is reused only if it belongs to this same activity instance. Otherwise a
        // new one is created and cached.
        mCurrentDialog = getExistingDialog(activity);
        if (mCurrentDialog == null) {
            mCurrentDialog = createAndInitializeDialog(activity);
        }

        mCurrentDialog.show();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Hides rather than dismisses so the dialog can be shown again on resume. Dismissal
        // happens on stop.
        if (mCurrentDialog != null) {
            mCurrentDialog.hide();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A null result is fine here, because removeDialog ignores null.
        ListenTouchesDialog dialog = getExistingDialog(activity);
        removeDialog(dialog, activity);
    }

    @Override
    public void pause() {
        // While inactive the overlay stays in place, but touches are not recorded.
        mIsActive = false;
    }

    @Override
    public void resume() {
        mIsActive = true;
    }

    @Override
    public HashMap<String, TraceEvent> getEventsState() {
        // Computes orientation from the default display size and rotation, and stores it under
        // "orientation". The shared map itself is returned, not a copy.
        int newRotationAngle = JalvibexEnvironment.getInstance().getDeviceInfoProvider().getRotationAngle(JalvibexEnvironment.getInstance().getApplication());
        WindowManager windowManager = (WindowManager) JalvibexEnvironment.getInstance().getApplication().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        Point size = new Point();

        display.getSize(size);

        Orientations newOrientation = Orientations.fromAngle(new SizeCompat(size.x, size.y), newRotationAngle);
        TraceEvent event = new TraceEvent().withValue(newOrientation.getIntValue());
        mLastEventsMap.put("orientation", event);

        return mLastEventsMap;
    }

    /*
    * Adds an invisible full-size view to the activity's decor view
    * to track layout (orientation) changes.
    * */
    public void setTouchListener(Activity activity) {
        ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
        View invisibleView = decorView.findViewById(R.id.jalvibex_invisible_view);

        if (invisibleView == null) {
            invisibleView = new View(activity);
            invisibleView.setId(R.id.jalvibex_invisible_view);
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            invisibleView.setLayoutParams(layoutParams);

            invisibleView.setBackgroundColor(activity.getResources().getColor(android.R.color.transparent));
            decorView.addView(invisibleView);
        }

        // Removing before adding leaves a single registration when this is called again for the
        // same activity.
        invisibleView.removeOnLayoutChangeListener(mLayoutChangeListener);
        invisibleView.addOnLayoutChangeListener(mLayoutChangeListener);
    }

    /*
    * Check whether given activity should be excluded.
    * */
    private boolean isExcluded(String activityKey) {
        for (int i = 0; i < sExcludedActivities.size(); i++) {
            // Prefix match, because the key is the class name followed by the identity hash
            // digits.
            if (activityKey.startsWith(sExcludedActivities.get(i))) {
                return true;
            }
        }

        return false;
    }

    /*
    * Invoked on 10 Hz, checks whether a new window appeared
    * above the overlay and the overlay should be re-created.
    * */
    private void updateDialog() {
        // Nothing to do unless the activity is usable and the overlay is showing.
        if (!ViewUtils.canBeUsed(mActivity) || mCurrentDialog == null || !mCurrentDialog.isShowing()) {
            return;
        }

        try {
            WindowManager windowManager = mCurrentDialog.getWindow().getWindowManager();

            // Reads the process's window list through reflection. Any failure is logged and this
            // poll is skipped.
            Object globalField = TouchesReflectionHelper.getGlobalField().get(windowManager);
            if (globalField == null) {
                return;
            }

            List<?> views = TouchesReflectionHelper.getViews(globalField);

            if (views == null) {
                return;
            }

            // The first poll only records the window count. A re-check runs only when the count
            // grew, and the last list entry is taken as the new window. A shrinking count just
            // resets the baseline.
            if (mPreviousWindowCount != null && views.size() > mPreviousWindowCount) {
                updateDialog((View) views.get(views.size() - 1), views);
            }

            mPreviousWindowCount = views.size();
        } catch (Exception e) {
            LogWrapper.logException(sLogTag, "Failed to update touches overlay.", e);
        }
    }

    /**
     * Keeps the overlay on top. When a new application-type window covers it, the overlay is
     * recreated so that it is added after that window. Soft input is then hidden from the first
     * base application window found, scanning down from the top.
     */
    private void updateDialog(View newWindowDecorView, List<?> views) {
        if (!(newWindowDecorView.getLayoutParams() instanceof WindowManager.LayoutParams)) {
            return;
        }

        View dialogDecorView = mCurrentDialog.getWindow().getDecorView();
        // The overlay's own window showing up does not count as a new window.
        if (dialogDecorView == newWindowDecorView) {
            return;
        }

        WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) newWindowDecorView.getLayoutParams();

        // a WindowManager.LayoutParams.TYPE_APPLICATION window appeared
        if (layoutParams.type == WindowManager.LayoutParams.TYPE_APPLICATION) {
            removeDialog(mCurrentDialog, mActivity);
            mCurrentDialog = createAndInitializeDialog(mActivity);
            mCurrentDialog.show();

            for(int i = views.size() - 1; i >= 0; --i) {
                View v = (View)views.get(i);

                // find the base application window to hide the soft input from
                if (v.getLayoutParams() instanceof WindowManager.LayoutParams) {
                    WindowManager.LayoutParams lp = (WindowManager.LayoutParams)v.getLayoutParams();

                    if (lp.type == WindowManager.LayoutParams.TYPE_BASE_APPLICATION) {
                        InputMethodManager imm = (InputMethodManager) JalvibexEnvironment.getInstance().getApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                        return;
                    }
                }
            }
        }
    }

    private void removeDialog(ListenTouchesDialog dialog, Activity activity) {
        if (dialog != null) {
            dialog.dismiss();
            // Removes by this activity's key, so the dialog passed should belong to this activity.
            mActivityNameToDialogMap.remove(getMapKey(activity));
        }
    }

    private ListenTouchesDialog createAndInitializeDialog(Activity activity) {
        ListenTouchesDialog resultDialog = createDialog(activity);
        mActivityNameToDialogMap.put(getMapKey(activity), new WeakReference<>(resultDialog));
        resultDialog.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mIsActive) {
                    registerTouchEvent(event);
                }

                // Returning false leaves the event unconsumed by this listener.
                return false;
            }
        });

        return resultDialog;
    }

    private String getMapKey(Activity activity) {
        // For example, class "a.B" with identity hash 42 gives "a.B42".
        return activity.getClass().getName() + System.identityHashCode(activity);
    }

    private ListenTouchesDialog createDialog(Activity activity) {
        ListenTouchesDialog dialog = new ListenTouchesDialog(activity, this);
        dialog.setOwnerActivity(activity);

        Window dialogWindow = dialog.getWindow();
        // Not focusable, so keyboard focus stays with the activity window.
        int flags = WindowManager.LayoutParams.FLAG_SPLIT_TOUCH | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // This flag and setStatusBarColor exist only from API 21.
        if (Build.VERSION.SDK_INT >= 21) {
            flags |= WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS;
        }

        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.TYPE_APPLICATION, flags, PixelFormat.TRANSPARENT);
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        // Zero alpha with a transparent format keeps the full-screen overlay invisible.
        layoutParams.alpha = 0;

        dialogWindow.setAttributes(layoutParams);

        if (Build.VERSION.SDK_INT >= 21) {
            dialogWindow.setStatusBarColor(activity.getResources().getColor(android.R.color.transparent));
        }

        return dialog;
    }

    private ListenTouchesDialog getExistingDialog(Activity activity) {
        String activityName = getMapKey(activity);

        WeakReference<ListenTouchesDialog> dialogReference = mActivityNameToDialogMap.get(activityName);
        if (dialogReference == null) {
            return null;
        }

        ListenTouchesDialog dialog = dialogReference.get();
        if (dialog == null) {
            mActivityNameToDialogMap.remove(activityName);
        } else if (activity.equals(dialog.getOwnerActivity())) {
            return dialog;
        }

        return null;
    }

    private void registerTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        float density = JalvibexEnvironment.getInstance().getDeviceInfoProvider().getNormalizedDisplayDensity(mActivity);

        boolean isSecureMode = JalvibexEnvironment.getInstance().isSecureMode();

        // suppress new touches in secure mode
        if ((action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN) && isSecureMode) {
            return;
        }

        TouchEvent oldApiEvent;
        TouchEvent serverApiEvent;

        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                // The action index picks the pointer that went down. Pointer ids stay stable for a
                // gesture and key mCurrentTouches.
                int index = event.getActionIndex();
                int id = event.getPointerId(index);

                serverApiEvent = new TouchEvent(new Date().getTime());
                serverApiEvent.type = TouchEvent.Type.Begin.toString();
                // Each touch gets a sequential id, which its begin, move and end events share.
                serverApiEvent.id = Integer.toString(touchCounter++);
                serverApiEvent.x = getServerApiEventX(event.getX(index), density);
                serverApiEvent.y = getServerApiEventY(event.getY(index), density);

                mEventsManager.addTouchEvent(serverApiEvent);
                mCurrentTouches.put(id, serverApiEvent);
            }
            break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                int index = event.getActionIndex();
                int id = event.getPointerId(index);
                oldApiEvent = mCurrentTouches.get(id);

                // An up event with no recorded begin is dropped, for example one that started in
                // secure mode.
                if (null == oldApiEvent) {
                    break;
                }

                mCurrentTouches.remove(id);
                serverApiEvent = new TouchEvent(new Date().getTime());
                serverApiEvent.type = TouchEvent.Type.End.toString();
                serverApiEvent.id = oldApiEvent.id;
                serverApiEvent.x = getServerApiEventX(event.getX(index), density);
                serverApiEvent.y = getServerApiEventY(event.getY(index), density);

                mEventsManager.addTouchEvent(serverApiEvent);
            }
            break;
            case MotionEvent.ACTION_CANCEL: {
                // The gesture was taken away, so every open touch is ended at its last position.
                for (int i = 0; i < event.getPointerCount(); i++) {
                    oldApiEvent = mCurrentTouches.get(event.getPointerId(i));
                    if (null == oldApiEvent) {
                        continue;
                    }

                    serverApiEvent = new TouchEvent(new Date().getTime());
                    serverApiEvent.type = TouchEvent.Type.End.toString();
                    serverApiEvent.id = oldApiEvent.id;
                    serverApiEvent.x = getServerApiEventX(event.getX(i), density);
                    serverApiEvent.y = getServerApiEventY(event.getY(i), density);

                    mEventsManager.addTouchEvent(serverApiEvent);
                }

                mCurrentTouches.clear();
            }
            break;
            case MotionEvent.ACTION_MOVE:
                int count = event.getPointerCount();

                for (int i = 0; i < count; i++) {
                    int id = event.getPointerId(i);
                    oldApiEvent = mCurrentTouches.get(id);

                    if (null == oldApiEvent) {
                        continue;
                    }

                    int x = getServerApiEventX(event.getX(i), density);
                    int y = getServerApiEventY(event.getY(i), density);

                    // Skips moves that leave the rounded dp position unchanged. The
                    // mCurrentTouches entry keeps the last reported position for the next
                    // comparison.
                    if (oldApiEvent.x != x || oldApiEvent.y != y) {
                        serverApiEvent = new TouchEvent(new Date().getTime());
                        serverApiEvent.type = TouchEvent.Type.Move.toString();
                        serverApiEvent.id = oldApiEvent.id;

                        oldApiEvent.x = x;
                        serverApiEvent.x = x;
                        oldApiEvent.y = y;
                        serverApiEvent.y = y;

                        mEventsManager.addTouchEvent(serverApiEvent);
                    }
                }

                break;
        }
    }

    /*
    * Converts dialog-local coordinates to screen coordinates
    * in density-independent units.
    * */
    private int getServerApiEventX(float sourceX, float density) {
        // Example: x 300 px with the dialog at screen x 0 and density 2 gives 150.
        return Math.round((sourceX + mCurrentDialog.getLocationOnScreen()[0]) / density);
    }

    private int getServerApiEventY(float sourceY, float density) {
        return Math.round((sourceY + mCurrentDialog.getLocationOnScreen()[1]) / density);
    }

    private final View.OnLayoutChangeListener mLayoutChangeListener = new View.OnLayoutChangeListener() {
        @Override
        public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            // Layouts with zero width or height are ignored.
            if (right == 0 || bottom == 0) {
                return;
            }

            int newRotationAngle = JalvibexEnvironment.getInstance().getDeviceInfoProvider().getRotationAngle(JalvibexEnvironment.getInstance().getApplication());
            SizeCompat newSize = new SizeCompat(right, bottom);
            Orientations newOrientation = Orientations.fromAngle(newSize, newRotationAngle);

            // A trace is added only on change. The orientation system event needs a previous
            // value, so the first layout records the trace only.
            if (mPreviousOrientation != newOrientation) {
                TraceEvent event = new TraceEvent().withValue(newOrientation.getIntValue());
                mEventsManager.addSystemTrace("orientation", event);

                if (mPreviousOrientation != null) {
                    GeneralEvent systemEvent = SystemEvents.UIApplicationStatusBarOrientationUserInfoKey.createOrientationEvent(mPreviousOrientation, newOrientation, event.timestamp);
                    mEventsManager.addSystemEvent(systemEvent, false);
                }

                mPreviousOrientation = newOrientation;
            }
        }
    };
}
