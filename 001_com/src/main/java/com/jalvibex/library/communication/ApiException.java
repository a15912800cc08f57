package com.jalvibex.library.communication;

import androidx.annotation.Keep;

import java.io.IOException;

/**
 * A response from the v2 API that could not be read: an empty body or one that is not JSON.
 */
@Keep
public class ApiException extends IOException {
    public ApiException(String message) {
        super(message);
    }

    public ApiException(String message, Throwable cause) {
        super(message, cause);
    }
}
