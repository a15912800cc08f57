/*
 * Callback that is handed a non-null NetworkInterceptionMode when the mode changes.
 */
package com.jalvibex.library.contracts.network;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public interface InterceptionModeListener {
    void onInterceptionModeChanged(@NonNull final NetworkInterceptionMode mode);
}
