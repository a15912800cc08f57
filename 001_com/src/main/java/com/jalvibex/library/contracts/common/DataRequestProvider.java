package com.jalvibex.library.contracts.common;

import androidx.annotation.Keep;

/**
 * Marks a component (such as a wrapper) that the SDK may ask for data.
 */
@Keep
public interface DataRequestProvider {
}
