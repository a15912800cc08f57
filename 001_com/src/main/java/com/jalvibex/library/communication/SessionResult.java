package com.jalvibex.library.communication;

import androidx.annotation.Nullable;

/** The outcome of resolving a session: an access token on success, otherwise why it failed. */
public final class SessionResult {

    public enum SessionStatus {
        SUCCESS,
        MISSING_APP_TOKEN,
        NO_INTERNET,
        /** The server marked the app token invalid; the SDK stops using it. */
        SERVER_KILL_SDK_ERROR,
        SERVER_ERROR,
        NETWORK_ERROR
    }

    public final SessionStatus status;
    @Nullable
    public final String accessToken;

    private SessionResult(SessionStatus status, @Nullable String accessToken) {
        this.status = status;
        this.accessToken = accessToken;
    }

    public static SessionResult of(String accessToken) {
        return new SessionResult(SessionStatus.SUCCESS, accessToken);
    }

    public static SessionResult of(SessionStatus status) {
        return new SessionResult(status, null);
    }
}
