/*
 * Serializable tree of view descriptions (id, class names, options map, bounds and child nodes)
 * with conversion to and from org.json objects. toJson and fromJson each recurse into subitems, so
 * a whole tree converts in one call. Fields are set only through package-private setters, which
 * fromJson uses.
 */
package com.jalvibex.library.view;

import com.jalvibex.library.Bounds;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewNode implements Serializable {
    private String viewId;
    private String className;
    private String baseClassName;
    private HashMap<String, Object> options;
    private Bounds bounds;
    private ViewNode[] subItems;
    private boolean flagged = false;

    void setViewId(String viewId) {
        this.viewId = viewId;
    }

    void setClassName(String className) {
        this.className = className;
    }

    void setBaseClassName(String baseClassName) {
        this.baseClassName = baseClassName;
    }

    void setOptions(HashMap<String, Object> options) {
        this.options = options;
    }

    void setBounds(Bounds bounds) {
        this.bounds = bounds;
    }

    void setSubItems(ViewNode[] subItems) {
        this.subItems = subItems;
    }

    /**
     * putOpt skips null values, so unset fields leave their keys out. Any exception ends the
     * conversion quietly and returns the object built so far; a null child thus comes out as an
     * empty object, because its own call fails on the first field.
     */
    public static JSONObject toJson(ViewNode node) {
        JSONObject nodeJSON = new JSONObject();

        try {
            nodeJSON.putOpt("id", node.viewId);
            nodeJSON.putOpt("class_name", node.className);
            nodeJSON.putOpt("base_class_name", node.baseClassName);
            if (node.options != null) {
                // The options map is copied into a new JSONObject.
                JSONObject optionsJSON = new JSONObject(node.options);
                nodeJSON.putOpt("options", optionsJSON);
            }

            if (node.bounds != null) {
                JSONArray boundsJSON = new JSONArray();
                // Bounds are written as [left, top, right, bottom].
                boundsJSON.put(0, node.bounds.left);
                boundsJSON.put(1, node.bounds.top);
                boundsJSON.put(2, node.bounds.right);
                boundsJSON.put(3, node.bounds.bottom);
                nodeJSON.putOpt("bounds", boundsJSON);
            }

            if (node.subItems != null) {
                JSONArray subitemsJSON = new JSONArray();
                int subItemCount = node.subItems.length;
                for (int i = 0; i < subItemCount; ++i) {
                    JSONObject subItem = toJson(node.subItems[i]);
                    subitemsJSON.put(subItem);
                }

                nodeJSON.putOpt("subitems", subitemsJSON);
            }
        } catch (Exception ignored) {
        }

        return nodeJSON;
    }

    public static ViewNode fromJson(JSONObject nodeJSON) {
        ViewNode node = new ViewNode();

        // optString turns absent keys into empty strings, so these fields are never left null.
        node.setViewId(nodeJSON.optString("id"));
        node.setClassName(nodeJSON.optString("class_name"));
        node.setBaseClassName(nodeJSON.optString("base_class_name"));

        JSONArray boundsJSON = nodeJSON.optJSONArray("bounds");
        if (boundsJSON != null) {
            // The third and fourth entries are read as width and height added to the origin: [10,
            // 20, 30, 40] becomes Bounds(10, 20, 40, 60); missing entries read as 0.
            int x = boundsJSON.optInt(0);
            int y = boundsJSON.optInt(1);
            int w = boundsJSON.optInt(2);
            int h = boundsJSON.optInt(3);
            node.setBounds(new Bounds(x, y, x + w, y + h));
        }

        JSONObject optionsJSON = nodeJSON.optJSONObject("options");
        if (optionsJSON != null) {
            HashMap<String, Object> options = new HashMap<>();
            Iterator<String> keys = optionsJSON.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // opt returns the raw value, so nested objects and arrays stay as JSONObject or
                // JSONArray.
                options.put(key, optionsJSON.opt(key));
            }

            node.setOptions(options);
        }

        JSONArray subitemsJSON = nodeJSON.optJSONArray("subitems");
        if (subitemsJSON != null) {
            int subItemsCount = subitemsJSON.length();
            ViewNode[] subItems = new ViewNode[subItemsCount];
            for (int i = 0; i < subItemsCount; ++i) {
                JSONObject subItemJSON = subitemsJSON.optJSONObject(i);
                // Entries that are not objects leave a null slot, so the array keeps the JSON
                // length.
                if (subItemJSON == null) {
                    continue;
                }

                subItems[i] = fromJson(subItemJSON);
            }

            node.setSubItems(subItems);
        }

        return node;
    }
}
