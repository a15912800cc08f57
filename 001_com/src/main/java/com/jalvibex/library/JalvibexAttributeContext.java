package com.jalvibex.library;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.Map;

/**
 * The user attributes set through Jalvibex.setAttribute, as kept in the core's resource store.
 */
final class JalvibexAttributeContext {
    private static final JalvibexAttributeContext instance = new JalvibexAttributeContext();

    private JalvibexAttributeContext() {
    }

    @NonNull
    static JalvibexAttributeContext getInstance() {
        return instance;
    }

    @Nullable
    Map<String, Serializable> getAttributes() {
        final JalvibexCore core = JalvibexCore.getInstance();
        if (core == null || core.getResourceStore() == null) {
            return null;
        }
        return ServerApiEnvironment.toMap(core.getResourceStore().getAttributes());
    }
}
