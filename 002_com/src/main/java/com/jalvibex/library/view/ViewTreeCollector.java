/*
 * Captures an activity's view hierarchy as a tree of ViewNode objects and passes it to the event
 * logger as a timestamped ViewTreeEvent. reportActivity takes the time, then buildViewTree
 * resolves the window's decor view. buildRootNode wraps that view under a synthetic node, and
 * buildViewNode recurses into ViewGroup children through buildChildNodes. Each node records the
 * view's id, class names, screen bounds and a map of properties. Callers share one instance from
 * getInstance, and the collector keeps no other state.
 */
package com.jalvibex.library.view;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.jalvibex.library.Bounds;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.serverapi.data.event.ViewTreeEvent;
import com.jalvibex.library.util.RectUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ViewTreeCollector {

    private static final String TAG = ViewTreeCollector.class.getSimpleName();

    private static ViewTreeCollector instance;

    private ViewTreeCollector() {

    }

    /**
     * Creates the collector lazily; because the method is synchronized, concurrent first calls all
     * get the same instance.
     */
    public synchronized static ViewTreeCollector getInstance() {
        if (instance == null) {
            synchronized (ViewTreeCollector.class) {
                if (instance == null) {
                    instance = new ViewTreeCollector();
                }
            }
        }

        return instance;
    }

    public void reportActivity(Activity activity) {
        // The time is taken before the tree walk, so the event records when reporting started, not
        // when the walk ended.
        long currentTime = System.currentTimeMillis();
        ViewNode rootNode = buildViewTree(activity);

        // A null tree means no activity, no window, or a failure while building; in each case no
        // event is logged.
        if (rootNode != null) {
            ViewTreeEvent viewTreeEvent = new ViewTreeEvent(currentTime);
            viewTreeEvent.viewTree = rootNode;
            JalvibexCore.getInstance().getEventLogger().addEvent(viewTreeEvent);
        }
    }

    private ViewNode buildViewTree(Activity activity) {
        try {
            if (activity == null) {
                return null;
            }

            Window w = activity.getWindow();
            if (w == null) {
                return null;
            }

            View rootView = w.getDecorView();
            return buildRootNode(rootView);
        } catch (Exception e) {
            // Exceptions thrown during the walk are logged here and not passed to the caller, who
            // simply gets no tree.
            Log.e(TAG, e.getMessage());
        }

        return null;
    }

    private ViewNode buildRootNode(View rootView) {
        if (rootView != null) {
            ViewNode rootNode = new ViewNode();
            // The synthetic root carries this marker class name and zero bounds, and has the decor
            // view as its only child.
            rootNode.setClassName("TOPITEM");

            ViewNode subNode = buildViewNode(rootView, false);
            rootNode.setSubItems(new ViewNode[]{subNode});

            rootNode.setBounds(new Bounds(0, 0, 0, 0));
            return rootNode;
        }

        return null;
    }

    private ViewNode buildViewNode(View view, boolean topItem) {
        if (view == null) {
            return null;
        }

        ViewNode node = new ViewNode();
        // A view without an id reports View.NO_ID (-1), which becomes the string "-1".
        node.setViewId(String.valueOf(view.getId()));

        Class<?> clazz = view.getClass();
        // The direct superclass is recorded as well; for a class extending android.widget.Button
        // it is "android.widget.Button".
        Class<?> baseClazz = clazz.getSuperclass();
        node.setClassName(clazz.getName());

        if (baseClazz != null) {
            node.setBaseClassName(baseClazz.getName());
        }

        int[] locationOnScreen = new int[2];
        // getLocationOnScreen fills x then y, so bounds are absolute screen coordinates; a view
        // not yet laid out has width and height 0.
        view.getLocationOnScreen(locationOnScreen);
        node.setBounds(new Bounds(locationOnScreen[0], locationOnScreen[1], view.getWidth(), view.getHeight()));

        collectOptions(view, node);

        // Only ViewGroups are descended, and only when topItem is false; setSubItems is never
        // called for leaf views.
        if (!topItem && view instanceof ViewGroup) {
            ViewGroup rootGroup = (ViewGroup) view;
            ViewNode[] subItems = buildChildNodes(rootGroup);

            node.setSubItems(subItems);
        }

        return node;
    }

    private ViewNode[] buildChildNodes(ViewGroup root) {
        int childrenCount = root.getChildCount();
        ArrayList<ViewNode> subNodes = new ArrayList<>();
        // Children keep their index order, the recursion is as deep as the hierarchy, and a null
        // child adds a null entry to the array.
        for (int i = 0; i < childrenCount; ++i) {
            View childView = root.getChildAt(i);
            subNodes.add(buildViewNode(childView, false));
        }

        return subNodes.toArray(new ViewNode[0]);
    }

    /**
     * Collects the view's properties (visibility state, alpha, clip bounds, focus,
     * enabled/opaque/selected/activated flags, layer type, hardware acceleration,
     * visible display frame, minimum size, short tags and paddings) into the node's options.
     */
    private void collectOptions(View view, ViewNode node) {
        HashMap<String, Object> options = new HashMap<>();
        // "hidden" negates isShown, which also checks ancestors, while "visibility" holds only
        // this view's VISIBLE/INVISIBLE/GONE constant.
        options.put("hidden", !view.isShown());
        options.put("alpha", view.getAlpha());
        // getClipBounds needs API 18, so on older devices the "clip_to_bounds" key is absent
        // rather than false.
        if (Build.VERSION.SDK_INT >= 18) {
            options.put("clip_to_bounds", view.getClipBounds() != null);
        }
        options.put("focusable", view.isFocusable());
        options.put("visibility", view.getVisibility());
        options.put("enabled", view.isEnabled());
        options.put("opaque", view.isOpaque());
        options.put("selected", view.isSelected());
        options.put("activated", view.isActivated());
        options.put("layer_type", view.getLayerType());
        options.put("hw_accelerated", view.isHardwareAccelerated());

        Rect r = new Rect();
        // This is the window's visible display frame, the same for every view in the window, not
        // the view's own rectangle.
        view.getWindowVisibleDisplayFrame(r);
        options.put("frame", RectUtils.formatRect(r));

        // getMinimumWidth and getMinimumHeight need API 16; below that, "min_size" is omitted.
        if (Build.VERSION.SDK_INT >= 16) {
            options.put("min_size", new int[]{view.getMinimumWidth(), view.getMinimumHeight()});
        }
        Object tagObj = view.getTag();
        if (tagObj != null) {
            String tagStr = tagObj.toString();
            // Tags whose string form has 100 or more characters are dropped; a 99-character tag is
            // kept.
            if (tagStr.length() < 100) {
                options.put("tag", tagStr);
            }
        }
        // The order is top, right, bottom, left, not Android's usual left, top, right, bottom.
        options.put("paddings", new int[]{view.getPaddingTop(),
                    view.getPaddingRight(),
                    view.getPaddingBottom(),
                    view.getPaddingLeft()});

        node.setOptions(options);
    }

}
