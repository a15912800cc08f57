/*
 * Captures an activity's window and view tree as ViewHierarchyNode objects and records them as a
 * ViewTreeEvent. captureViewTree builds the native tree through captureActivity, captureWindow,
 * captureView and captureChildren, and each view node carries a property map from
 * addViewProperties. The event then goes to requestViewTree, which asks the AdditionalDataCapture
 * handler for data of type vh; in the callback it attaches any parsed tree as the managed tree and
 * records the event. With no handler the event is recorded at once without a managed tree.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;

import com.jalvibex.library.data.AdditionalDataCapture;
import com.jalvibex.library.data.AdditionalDataCaptureCallback;
import com.jalvibex.library.serverapi.data.event.ViewTreeEvent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Helper class used to access data represent view tree in native Android representation
 * e.g. represented as set of View objects
 */
public class ViewTreeCapture {

    private static final String TAG = "j3";
    private static ViewTreeCapture instance;

    private ViewTreeCapture() {}

    /**
     * Lazily creates the single shared instance under the class lock.
     */
    public static synchronized ViewTreeCapture getInstance() {
        if (instance == null) {
            synchronized (ViewTreeCapture.class) {
                if (instance == null) {
                    instance = new ViewTreeCapture();
                }
            }
        }
        return instance;
    }

    /**
     * Returns false only for a null handler, telling the caller to record the event itself;
     * otherwise it returns true even if captureAdditionalData throws, and the event is then
     * recorded only if the callback still runs.
     */
    private boolean requestViewTree(AdditionalDataCapture handler, final ViewTreeEvent event, final Runnable completionHandler) {
        final String dataType = "vh";
        // The callback records the event on every call whatever data arrives, so a parse failure
        // still stores the event with only its native tree.
        final AdditionalDataCaptureCallback callback = new AdditionalDataCaptureCallback() {
            @Override
            public void onAdditionalDataCaptured(String candidate) {
                if (!StringUtils.isNullOrEmpty(candidate)) {
                    try {
                        final ViewHierarchyNode viewTree = ViewHierarchyNode.fromJson(candidate);
                        if (viewTree != null) {
                            event.managedViewTree = viewTree;
                        } else {
                            Logger.logInfoAndReport(TAG, "Invalid JSON data received from additional data capture", true);
                        }
                    } catch (Exception exception) {
                        Logger.logInfoAndReport(TAG, "Failed to create managed hierarchy view. Error:\n" + exception.getMessage(), true);
                    }
                } else {
                    Logger.logInfoAndReport(TAG, "Empty data returned from additional data capture", true);
                }

                JalvibexCore.getInstance().getEventRecorder().addViewTreeEvent(event);

                if (completionHandler != null) {
                    // The completion handler is posted to the main thread rather than run on the
                    // callback's thread.
                    ThreadUtils.postToMainThread(completionHandler);
                }
            }
        };

        if (handler == null) {
            Logger.logInfoAndReport(TAG, "Additional data capture handler not set. Exiting", true);
            return false;
        }

        try {
            handler.captureAdditionalData(dataType, callback);
        } catch (Exception ex) {
            Logger.logInfoAndReport(TAG, "Failed to request managed hierarchy view. Error:\n" + ex.getMessage(), true);
        }

        return true;
    }

    /**
     * Returns null for a null activity, a null window or any exception, which is logged;
     * captureViewTree then records nothing.
     */
    private ViewHierarchyNode captureActivity(Activity activity) {
        ViewHierarchyNode result = null;
        try {
            if (activity != null) {
                Window window = activity.getWindow();
                if (window == null) {
                    return result;
                }

                result = captureWindow(window);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage() != null ? e.getMessage() : e.toString());
        }
        return result;
    }

    private ViewHierarchyNode captureWindow(Window window) {
        if (window == null) {
            return null;
        }

        // The window node is the root, with the decor view as its only child, bounds from 0,0 to
        // the decor's size and no id.
        ViewHierarchyNode windowNode = new ViewHierarchyNode();

        windowNode.setClassName(window.getClass().getName());

        Class baseClass = window.getClass().getSuperclass();
        if (baseClass != null) {
            windowNode.setBaseClassName(baseClass.getName());
        }

        View decor = window.getDecorView();

        ViewHierarchyNode view = captureView(decor);
        windowNode.setSubitems(new ViewHierarchyNode[] { view });
        windowNode.setBounds(new Bounds(0.0F, 0.0F, decor.getWidth(), decor.getHeight()));

        addWindowProperties(windowNode, window);

        return windowNode;
    }

    private void addWindowProperties(ViewHierarchyNode windowNode, Window window) {
        HashMap map = new HashMap();

        // Properties are added one at a time, so an exception keeps those already added and the
        // partial map is still set on the node.
        try {
            map.put("is_active", window.isActive());
            map.put("is_floating", window.isFloating());
            // is_wide_color is recorded only on API 27 and later, where isWideColorGamut exists.
            if (Build.VERSION.SDK_INT >= 27) { /* Build.VERSION_CODES.O_MR1 */
                map.put("is_wide_color", window.isWideColorGamut());
            }

            WindowManager.LayoutParams params = window.getAttributes();
            if (params != null) {
                map.put("window_type", params.type);
                map.put("alpha", params.alpha);
                map.put("title", params.getTitle());
                map.put("flags", params.flags);
            }
        } catch (Exception ignored) {
        }

        windowNode.setOptions(map);
    }

    private ViewHierarchyNode captureView(View view) {
        if (view == null) {
            return null;
        }

        ViewHierarchyNode viewNode = new ViewHierarchyNode();

        // A view without an id is stored as the string form of View.NO_ID, which is -1.
        int id = view.getId();
        viewNode.setId(String.valueOf(id));

        Class viewClass = view.getClass();
        Class viewSuperClass = viewClass.getSuperclass();

        viewNode.setClassName(viewClass.getName());
        if (viewSuperClass != null) {
            viewNode.setBaseClassName(viewSuperClass.getName());
        }

        int[] location = new int[2];
        view.getLocationOnScreen(location);
        // Here the bounds hold screen position and size, e.g. a 50x30 view at screen point (100,
        // 200) gives Bounds(100, 200, 50, 30).
        viewNode.setBounds(new Bounds(location[0], location[1], view.getWidth(), view.getHeight()));

        addViewProperties(view, viewNode);

        if (view instanceof ViewGroup) {
            // Children are captured depth-first through captureChildren, which calls back into
            // captureView for each child.
            viewNode.setSubitems(captureChildren((ViewGroup) view));
        }

        return viewNode;
    }

    private ViewHierarchyNode[] captureChildren(ViewGroup viewGroup) {
        int count = viewGroup.getChildCount();
        ArrayList result = new ArrayList();

        // Child order follows getChildAt, and a null child is kept as a null entry.
        for (int i = 0; i < count; i++) {
            View child = viewGroup.getChildAt(i);
            ViewHierarchyNode node = captureView(child);
            result.add(node);
        }

        return (ViewHierarchyNode[]) result.toArray(new ViewHierarchyNode[0]);
    }

    private void addViewProperties(View view, ViewHierarchyNode viewNode) {
        HashMap map = new HashMap();

        // isShown also checks ancestors, so hidden is true when any ancestor is not visible, not
        // only this view.
        map.put("hidden", !view.isShown());
        map.put("alpha", view.getAlpha());
        map.put("focusable", view.isFocusable());
        map.put("visibility", view.getVisibility());
        map.put("enabled", view.isEnabled());
        map.put("opaque", view.isOpaque());
        map.put("selected", view.isSelected());
        map.put("activated", view.isActivated());
        map.put("layer_type", view.getLayerType());
        map.put("hw_accelerated", view.isHardwareAccelerated());

        Rect clipBounds = view.getClipBounds();
        // With explicit clip bounds, clip_to_bounds is true and the rectangle is stored; otherwise
        // clip_to_bounds copies the parent ViewGroup's clipChildren setting, or is false when the
        // parent is not a ViewGroup.
        if (clipBounds != null) {
            map.put("clip_to_bounds", true);

            int[] position = new int[2];
            view.getLocationOnScreen(position);

            map.put("clip_bounds", RectUtils.toIntArray(clipBounds));

        } else {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                map.put("clip_to_bounds", ((ViewGroup)parent).getClipChildren());
            } else {
                map.put("clip_to_bounds", false);
            }
        }

        Rect frame = new Rect();
        // This is the visible display frame of the window the view is attached to, not the view's
        // own rectangle.
        view.getWindowVisibleDisplayFrame(frame);
        map.put("frame", RectUtils.toIntArray(frame));

        int minWidth = view.getMinimumWidth();
        int minHeight = view.getMinimumHeight();
        map.put("min_size", new int[]{minWidth, minHeight});

        Drawable background = view.getBackground();
        Integer backgroundColor = null ;

        // Only ColorDrawable and RippleDrawable backgrounds give a color, with white passed as the
        // fallback for a ripple; any other drawable adds no background_color key.
        if (background != null) {
            if (background instanceof ColorDrawable) {
                backgroundColor = ((ColorDrawable) background).getColor();
            } else if (background instanceof RippleDrawable) {
                backgroundColor = StatusBarMetrics.getRippleColor((RippleDrawable) background, Color.WHITE);
            }

            if (backgroundColor != null) {
                int a = (backgroundColor >> 24) & 0xff;
                int r = (backgroundColor >> 16) & 0xff;
                int g = (backgroundColor >> 8) & 0xff;
                int b = backgroundColor & 0xff;

                // The color is written with alpha last as #RRGGBBAA, e.g. 0x80FF0000 gives
                // #FF000080.
                String colorStr = String.format("#%02X%02X%02X%02X", r, g, b, a);
                map.put("background_color", colorStr);
            }
        }

        // only short tags are kept
        Object tagObj = view.getTag();
        if (tagObj != null ) {
            String tag = tagObj.toString();
            int length = tag.length();
            // Tags of 100 characters or more are left out.
            if (length < 100) {
                map.put("tag", tag);
            }
        }

        int topSpace = view.getPaddingTop();
        int rightSpace = view.getPaddingRight();
        int bottomSpace = view.getPaddingBottom();
        int leftSpace = view.getPaddingLeft();
        // Paddings are stored in top, right, bottom, left order.
        map.put("paddings", new int[]{ topSpace, rightSpace, bottomSpace, leftSpace });

        viewNode.setOptions(map);
    }

    /**
     * Uses the current wall-clock time and no completion handler.
     */
    public void captureViewTree(Activity context, AdditionalDataCapture handler) {
        captureViewTree(context, handler, null, TimeUtils.wallClockMillis());
    }

    public void captureViewTree(Activity context, AdditionalDataCapture handler, Runnable onDone, long eventTime) {
        // fall back to the current time
        if ( eventTime == 0 ) {
            eventTime = TimeUtils.wallClockMillis();
        }
        // If capture returns null, nothing is recorded and onDone never runs.
        final ViewHierarchyNode viewHierarchy = captureActivity(context);
        if (viewHierarchy != null) {
            ViewTreeEvent event = new ViewTreeEvent(eventTime);
            event.nativeViewTree = viewHierarchy;

            final boolean sent = requestViewTree(handler, event, onDone);
            // Without a handler the event is recorded here with only the native tree, and onDone
            // runs on the calling thread instead of being posted.
            if (!sent) {
                JalvibexCore.getInstance().getEventRecorder().addViewTreeEvent(event);
                if (onDone != null) {
                    onDone.run();
                }
            }
        }
    }
}
