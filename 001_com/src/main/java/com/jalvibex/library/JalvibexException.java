/*
 * Defines a checked exception that can carry a FailureReason, plus a mapping from any throwable to
 * such a reason. A caller builds the exception with a message and may attach a reason in the same
 * expression. Code that catches an arbitrary Throwable can then classify it with
 * FailureReason.fromException.
 */
package com.jalvibex.library;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.DeadSystemException;

import java.net.UnknownHostException;

public class JalvibexException extends Exception {
    /**
     * Stays None unless withReason is called, so getReason never returns null unless null is
     * passed in.
     */
    private FailureReason reason = FailureReason.None;
    public JalvibexException(String message) {
        super(message);
    }

    public FailureReason getReason() {
        return reason;
    }

    /**
     * Changes this instance in place and returns it, so a reason can be attached inside a throw
     * expression without a temporary variable.
     */
    public JalvibexException withReason(FailureReason reason) {
        this.reason = reason;
        return this;
    }

    public enum FailureReason {
        None,
        NetworkUnavailable,
        SessionNotInitialized,
        InvalidAppToken,
        ServerTooBusy,
        DeadSystem;

        /**
         * Only JalvibexException carries an explicit reason; UnknownHostException means
         * NetworkUnavailable, anything else None.
         */
        public static FailureReason fromException(Throwable t) {
            if (t instanceof JalvibexException) {
                return ((JalvibexException) t).getReason();
            } else if (t instanceof UnknownHostException) {
                return NetworkUnavailable;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isDeadSystemException(t)) {
                return DeadSystem;
            } else {
                return None;
            }
        }

        @TargetApi(Build.VERSION_CODES.N)
        private static boolean isDeadSystemException(Throwable o) {
            return o instanceof DeadSystemException;
        }
    }
}
