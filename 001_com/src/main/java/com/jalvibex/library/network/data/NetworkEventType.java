package com.jalvibex.library.network.data;

import androidx.annotation.NonNull;

/**
 * The type of a network event as the server receives it; the strings are those of the contract's
 * NetworkEventStage.
 */
public enum NetworkEventType {
    Before("before"),
    Complete("complete"),
    Errors("error"),
    Redirect("redirect"),
    WebSocket("websocket");

    private final String value;

    NetworkEventType(String value) {
        this.value = value;
    }

    @NonNull
    @Override
    public String toString() {
        return value;
    }
}
