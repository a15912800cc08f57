/*
 * Three interception levels in the order NONE, STATUS_ONLY, FULL; max combines two of them by that
 * order.
 */
package com.jalvibex.library.contracts.network;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public enum NetworkInterceptionMode {
    NONE,
    STATUS_ONLY,
    FULL;

    @NonNull
    public NetworkInterceptionMode max(@NonNull final NetworkInterceptionMode other) {
        // On a tie, this is kept.
        return ordinal() >= other.ordinal() ? this : other;
    }
}
