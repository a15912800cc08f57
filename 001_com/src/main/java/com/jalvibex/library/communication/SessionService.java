package com.jalvibex.library.communication;

import androidx.annotation.Nullable;

import com.jalvibex.library.SessionCreator;
import com.jalvibex.library.contracts.options.OptionsContainer;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;

import retrofit2.Response;

/** Creates a session on the server (POST api/v1/sessions through {@link SessionCreator}). */
final class SessionService {

    private SessionService() {
    }

    /**
     * Requests a new session for the app token; blocks the calling thread.
     *
     * @param options     SDK options (the server address is already set up by the launch)
     * @param accessToken previous access token to renew, or {@code null}
     */
    static SessionResult request(String appToken, @Nullable OptionsContainer options, @Nullable String accessToken) {
        Response response;
        try {
            response = SessionCreator.createSession(appToken, accessToken);
        } catch (Exception e) {
            return SessionResult.of(SessionResult.SessionStatus.NETWORK_ERROR);
        }
        Object body = response == null ? null : response.body();
        if (!(body instanceof CreateSessionResponse)) {
            return SessionResult.of(SessionResult.SessionStatus.SERVER_ERROR);
        }
        CreateSessionResponse sessionResponse = (CreateSessionResponse) body;
        if (sessionResponse.result != null && sessionResponse.result.isInvalid) {
            return SessionResult.of(SessionResult.SessionStatus.SERVER_KILL_SDK_ERROR);
        }
        if (!sessionResponse.ok || sessionResponse.result == null || sessionResponse.result.access_token == null) {
            return SessionResult.of(SessionResult.SessionStatus.SERVER_ERROR);
        }
        return SessionResult.of(sessionResponse.result.access_token);
    }
}
