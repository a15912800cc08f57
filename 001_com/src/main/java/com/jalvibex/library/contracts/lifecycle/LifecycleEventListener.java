package com.jalvibex.library.contracts.lifecycle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface LifecycleEventListener {
    /**
     * The tag is non-null by contract; the payload may be null.
     */
    void onEvent(@NonNull final String tag, @Nullable final Object payload);
}
