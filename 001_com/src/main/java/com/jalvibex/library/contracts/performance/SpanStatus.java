package com.jalvibex.library.contracts.performance;

import androidx.annotation.Keep;

/**
 * Represents the status of transaction.
 */
@Keep
public enum SpanStatus {
    /**
     * Callers rely on these constant names, because renaming one changes what valueOf and name()
     * accept or return.
     */
    OK,                   /** Operation completed successfully. */
    ERROR,                /** Generic error. */
    TIMEOUT,              /** Operation expired and was not completed. */
    CANCELLED,            /** Operation was canceled (typically by the caller). */
    DEADLINE_EXCEEDED,    /** The deadline expired before the operation could complete. */
    UNKNOWN
}
