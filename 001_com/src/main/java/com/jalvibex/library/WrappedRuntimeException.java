/*
 * Unchecked exception that carries another throwable as its cause.
 */
package com.jalvibex.library;

public class WrappedRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public WrappedRuntimeException(Throwable cause) {
        super(cause);
    }

}
