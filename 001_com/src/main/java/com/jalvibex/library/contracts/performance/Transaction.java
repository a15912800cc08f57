/*
 * A span that also carries a name and a sampled flag.
 */
package com.jalvibex.library.contracts.performance;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

@Keep
public interface Transaction extends Span {
    @NonNull String getName();
    boolean isSampled();
}
