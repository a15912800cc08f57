/*
 * Callback that receives the created report; the argument is nullable.
 */
package com.jalvibex.library.contracts.reporting;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

@Keep
public interface ReportCreationListener {
    void onCreated(@Nullable Report report);
}
