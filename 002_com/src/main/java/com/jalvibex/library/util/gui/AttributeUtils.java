/*
 * Reads an optional boolean theme attribute, resolving resource references through a context and
 * falling back to a default when unset.
 */
package com.jalvibex.library.util.gui;

import android.content.Context;
import android.content.res.TypedArray;

public class AttributeUtils {
    public static Boolean getBooleanOrDefault(Context context, TypedArray a, int index, boolean defValue) {
        Boolean optional = getOptionalBoolean(context, a, index);
        return optional == null ? defValue : optional;
    }

    public static Boolean getOptionalBoolean(Context context, TypedArray a, int index) {
        if (!a.hasValue(index)) {
            return null;
        }

        // Nonzero means the attribute holds a resource reference, resolved through the context.
        int resId = a.getResourceId(index, 0);
        return resId != 0 ? context.getResources().getBoolean(resId) : a.getBoolean(index, false);
    }
}
