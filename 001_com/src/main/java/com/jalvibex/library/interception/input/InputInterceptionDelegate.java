/*
 * Callback that receives each captured InputEvent from the capture coordinator.
 */
package com.jalvibex.library.interception.input;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public interface InputInterceptionDelegate {
    void onNewInputEvent(@NonNull InputEvent event);
}
