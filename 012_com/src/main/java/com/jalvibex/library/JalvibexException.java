/*
 * Checked exception for SDK failures that can carry a Reason, which starts as None. withReason
 * sets the reason on the same instance and returns it, so a reason can be attached inside a throw
 * expression.
 */
package com.jalvibex.library;

public class JalvibexException extends Exception {
    private Reason mReason = Reason.None;

    public enum Reason {
        None,
        NetworkUnavailable,
        SessionNotInitialized,
        InvalidAppToken
    }

    public JalvibexException(Throwable throwable) {
        super(throwable);
    }

    public JalvibexException() {

    }

    public JalvibexException(String message) {
        super(message);
    }

    public JalvibexException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public Reason getReason() {
        return mReason;
    }

    public JalvibexException withReason(Reason reason) {
        mReason = reason;
        return this;
    }
}
