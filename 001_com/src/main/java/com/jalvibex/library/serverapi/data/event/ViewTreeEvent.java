package com.jalvibex.library.serverapi.data.event;

import com.jalvibex.library.JalvibexLog;
import com.jalvibex.library.ViewHierarchyNode;

import java.util.Objects;

import org.json.JSONObject;

/**
 * The view hierarchy of the screen at a point in time: the native one and, when a wrapper
 * supplied it, the managed one.
 */
public class ViewTreeEvent extends Event {
    private static final String sLogTag = ViewTreeEvent.class.getSimpleName();

    public ViewHierarchyNode nativeViewTree;
    public ViewHierarchyNode managedViewTree;

    public ViewTreeEvent() {
    }

    public ViewTreeEvent(long timestamp) {
        super(timestamp);
    }

    @Override
    public void fillJsonObject(JSONObject result) {
        super.fillJsonObject(result);
        try {
            if (nativeViewTree != null) {
                result.put("native_view_tree", ViewHierarchyNode.toJson(nativeViewTree));
            }
            if (managedViewTree != null) {
                result.put("managed_view_tree", ViewHierarchyNode.toJson(managedViewTree));
            }
        } catch (Exception e) {
            JalvibexLog.logError(sLogTag, "Failed to convert to json.", e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) return false;
        ViewTreeEvent that = (ViewTreeEvent) o;
        return Objects.equals(nativeViewTree, that.nativeViewTree) && Objects.equals(managedViewTree, that.managedViewTree);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), nativeViewTree, managedViewTree);
    }
}
