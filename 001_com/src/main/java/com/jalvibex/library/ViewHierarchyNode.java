/*
 * Serializable tree node holding a view's or window's id, class names, options map, bounds and
 * child nodes, converted to and from JSON. toJson and fromJson both recurse over subitems and use
 * the same keys in both directions: id, class_name, base_class_name, options, bounds and subitems.
 * Nodes are filled through the package-private setters, by fromJson here and by ViewTreeCapture
 * when a tree is captured.
 */
package com.jalvibex.library;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A node of a captured view hierarchy that converts to and from JSON.
 * Used by {@link com.jalvibex.library.serverapi.data.event.ViewTreeEvent}.
 */
public class ViewHierarchyNode implements Serializable {

    private static final String TAG = "i3";

    private String id;
    private boolean visible = false;
    private String className;
    private String baseClassName;

    private HashMap options;
    private Bounds bounds;
    private ViewHierarchyNode subitems[];


    /**
     * putOpt leaves out null values, so a missing id or class name produces no key. Any exception
     * stops the build and the object built so far is returned; e.g. null bounds fails before
     * bounds and subitems are written, and a null child becomes an empty object in its parent's
     * array.
     */
    static public JSONObject toJson(ViewHierarchyNode node)
    {
        JSONObject json = new JSONObject();

        try {
            json.putOpt("id", node.id);
            json.putOpt("class_name", node.className);
            json.putOpt("base_class_name", node.baseClassName);

            if (node.options != null) {
                json.putOpt("options", new JSONObject(node.options));
            }

            JSONArray boundsArray = new JSONArray();

            // Bounds are written as a four-element array in left, top, right, bottom order.
            boundsArray.put(0, node.bounds.left);
            boundsArray.put(1, node.bounds.top);
            boundsArray.put(2, node.bounds.right);
            boundsArray.put(3, node.bounds.bottom);

            json.putOpt("bounds", boundsArray);

            if (node.subitems != null) {
                int itemsCount = node.subitems.length;
                JSONArray subItemsArray = new JSONArray();

                for (int i = 0; i < itemsCount; i++) {
                    subItemsArray.put(ViewHierarchyNode.toJson(node.subitems[i]));
                }
                json.putOpt("subitems", subItemsArray);
            }

        } catch(Exception ignored) {
        }

        return json;
    }

    /**
     * Returns null only when the text is not a JSON object; the rest of parsing is lenient.
     */
    public static ViewHierarchyNode fromJson(String json) {
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject(json);
        } catch (Exception e) {
            // something wrong with received json string, just return null
            return null;
        }
        return fromJson(jsonObject);
    }

    /**
     * Missing string keys become empty strings through optString, while missing bounds, options or
     * subitems leave those fields null.
     */
    public static ViewHierarchyNode fromJson(JSONObject json) {
        ViewHierarchyNode viewHierarchyNode = new ViewHierarchyNode();

        viewHierarchyNode.setId(json.optString("id"));
        viewHierarchyNode.setClassName(json.optString("class_name"));
        viewHierarchyNode.setBaseClassName(json.optString("base_class_name"));

        JSONArray boundsArray = json.optJSONArray("bounds");
        if (boundsArray != null) {
            int left = boundsArray.optInt(0);
            int top = boundsArray.optInt(1);
            int right = boundsArray.optInt(2);
            int bottom = boundsArray.optInt(3);
            // The third and fourth entries are added to left and top, so [10, 20, 30, 40] becomes
            // Bounds(10, 20, 40, 60).
            viewHierarchyNode.setBounds(new Bounds(left, top, left + right, top + bottom));
        }

        JSONObject optionsMap = json.optJSONObject("options");
        if (optionsMap != null) {
            HashMap map = new HashMap();
            Iterator<String> iter = optionsMap.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    // Each value is made serializable by JsonUtils; null results are dropped, and
                    // a key that fails is logged and skipped, so one bad option does not lose the
                    // rest.
                    Object value = JsonUtils.toSerializable(optionsMap.opt(key));
                    if (value != null) {
                        map.put(key, value);
                    }
                } catch (JSONException e) {
                    Logger.logInfoAndReport(TAG, "Failed to make value for key '" + key + "' serializable. Exception: " + e.getMessage(), true);
                }
            }
            viewHierarchyNode.setOptions(map);
        }

        JSONArray sublings = json.optJSONArray("subitems");
        if (sublings != null) {
            // The array keeps the JSON length, and an entry that is not an object leaves a null
            // slot at its index, so child positions stay aligned.
            ViewHierarchyNode[] nodes = new ViewHierarchyNode[sublings.length()];
            for (int i = 0; i < nodes.length; i++) {
                JSONObject subling = sublings.optJSONObject(i);
                if (subling != null) {
                    ViewHierarchyNode subNode = ViewHierarchyNode.fromJson(subling);
                    nodes[i] = subNode;
                }
            }
            viewHierarchyNode.setSubitems(nodes);
        }

        return viewHierarchyNode;
    }

    void setId(String id) {
        this.id = id;
    }

    void setClassName(String className) {
        this.className = className;
    }

    void setBaseClassName(String baseClassName) {
        this.baseClassName = baseClassName;
    }

    void setOptions(HashMap options) {
        this.options = options;
    }

    void setBounds(Bounds bounds) {
        this.bounds = bounds;
    }

    void setSubitems(ViewHierarchyNode[] subitems) {
        this.subitems = subitems;
    }
}
