package com.jalvibex.library.serverapi.data.feedback;

import androidx.annotation.NonNull;

/**
 * Who wrote a feedback message: the app user or the developer.
 */
public enum MessageType {
    User("user"),
    Developer("developer");

    private final String value;

    MessageType(String value) {
        this.value = value;
    }

    /**
     * Only "developer" (any case) gives Developer; anything else, null included, gives User.
     */
    public static MessageType fromString(String value) {
        return Developer.value.equalsIgnoreCase(value) ? Developer : User;
    }

    @NonNull
    @Override
    public String toString() {
        return value;
    }
}
