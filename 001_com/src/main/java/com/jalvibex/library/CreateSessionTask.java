/*
 * Runs on a background thread to make sure the SDK preferences hold a session with an access
 * token. doInBackground reads the stored session and returns success at once when it has a token
 * and no refresh is forced. Otherwise it asks SessionCreator for a new session, passing the
 * current token, and stores a successful response body. A failed response goes to
 * buildErrorResult, which builds a JalvibexException and, depending on the HTTP status or server
 * error code, may store a marker session or shut the SDK down. onPostExecute runs afterwards and
 * logs failures.
 */
package com.jalvibex.library;

import android.os.AsyncTask;
import android.util.Log;

import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.task.AsyncTaskResult;

import retrofit2.Response;

/**
 * Async task which creates a session unless a stored one exists and no refresh is forced.
 */
public abstract class CreateSessionTask extends AsyncTask<Void, Void, com.jalvibex.library.task.AsyncTaskResult> {

    private final static String TAG = CreateSessionTask.class.getSimpleName();

    /**
     * Sent with every session request and quoted in the type-mismatch log messages.
     */
    private final String appToken;
    /**
     * When true, a request is sent even if a stored token exists.
     */
    private final boolean forceRefresh;

    public CreateSessionTask(String appToken, boolean forceRefresh) {
        this.appToken = appToken;
        this.forceRefresh = forceRefresh;
    }

    @Override
    protected com.jalvibex.library.task.AsyncTaskResult doInBackground(Void... params) {
        try {
            JalvibexCore sdkContext = JalvibexCore.getInstance();

            // Stays empty when nothing is stored, so the request then carries "" rather than null
            // as the current token.
            String currentToken = "";

            CreateSessionResponse session = sdkContext.getPreferences().getSession();
            if (session != null && session.result != null) {
                currentToken = session.result.access_token;
            }
            // Example: stored token "abc" with forceRefresh false returns success without a
            // request; with forceRefresh true, "abc" is sent to the server.
            if (!StringUtils.isNullOrEmpty(currentToken) && !forceRefresh) {
                return new com.jalvibex.library.task.AsyncTaskResult<>(true);
            }

            Response<CreateSessionResponse> response = SessionCreator.createSession(appToken, currentToken);
            // A response counts as failed when it is not 2xx, when ok is false, or when it carries
            // an error. A 2xx response with a null body throws here, and the catch turns that into
            // an error result.
            if (!response.isSuccessful() || !response.body().ok || response.body().error != null) {
                return new com.jalvibex.library.task.AsyncTaskResult<>(buildErrorResult(response));
            }

            // Reached only after every check passes. Apart from the marker sessions that
            // buildErrorResult may write, a failed attempt leaves the previous session in place.
            sdkContext.getPreferences().setSession(response.body());
        } catch (Exception | OutOfMemoryError e) {
            return new com.jalvibex.library.task.AsyncTaskResult<>(e);
        }

        return new com.jalvibex.library.task.AsyncTaskResult<>(true);
    }

    /**
     * The description comes from the body error, or falls back to "HTTP" plus the status code.
     * Example: a 404 with no body gives "CreateSessionTask failed with error: HTTP404".
     */
    private JalvibexException buildErrorResult(Response<CreateSessionResponse> response) {
        JalvibexCore sdkContext = JalvibexCore.getInstance();

        String errorDescription = response.body() != null && response.body().error != null
                ? response.body().error.toString()
                : "HTTP" + response.code();

        JalvibexException error = new JalvibexException("CreateSessionTask failed with error: " + errorDescription);

        // These two statuses are checked before any body error code. The stored session is
        // replaced by one carrying synthetic code 99013, the same code used for the body "server
        // too busy" case below, so later reads of the session see one busy marker whichever way it
        // arrived.
        if ((response.code() == 429) || (response.code() == 503)) {
            com.jalvibex.library.serverapi.data.Error paywallError = new com.jalvibex.library.serverapi.data.Error();
            paywallError.message = "HTTP " + ((response.code() == 429) ? "429 Too Many Requests" : "503 Service Unavailable");
            paywallError.code = 99013;

            sdkContext.getPreferences().setSession(
                    new CreateSessionResponse().withError(paywallError));

            error.withReason(JalvibexException.FailureReason.ServerTooBusy);
        } else {
            // Codes not listed in the switch cause no side effect, and the exception then carries
            // no reason.
            if (response.body() != null && response.body().error != null) {
                switch (response.body().error.code) {
                    case 14019: // invalid app token
                        JalvibexLog.logInfoAndReport(TAG, "Invalid app token, kill SDK.", true);
                        sdkContext.shutdown();
                        break;
                    case 11004: // application type mismatch
                        JalvibexLog.logInfoAndReport(TAG, "Got APPLICATION_TYPE_MISMATCH_CODE for the app token " + appToken, true);
                        Log.w(
                                JalvibexInternal.LOG_TAG,
                                StringUtils.format("It seems that application token {0} belongs to an application of another type (iOS or Web)",
                                        appToken));
                        sdkContext.shutdown();
                        break;
                    case 99098: // unsupported SDK version
                        handleUnsupportedSdk();
                        break;
                    case 99099: // kill SDK
                        JalvibexLog.logInfo(TAG, "Server asked to kill SDK");
                        sdkContext.shutdown();
                        break;
                    case 99013: // server too busy
                        JalvibexLog.logInfo(TAG, "Server too busy");
                        break;
                }

                // Stores the server's own error object as the busy marker, unlike the 429/503
                // branch, which builds its own.
                if (response.body().error.code == 99013) {
                    error.withReason(JalvibexException.FailureReason.ServerTooBusy);
                    sdkContext.getPreferences().setSession(
                            new CreateSessionResponse().withError(response.body().error));
                }

                // These three codes mark the stored session invalid. Code 99099 shuts the SDK down
                // but sets no reason and stores nothing.
                if (response.body().error.code == 14019 ||
                        response.body().error.code == 99098 ||
                        response.body().error.code == 11004) {
                    error.withReason(JalvibexException.FailureReason.InvalidAppToken);
                    sdkContext.getPreferences().setSession(
                            new CreateSessionResponse().withIsInvalid(true));
                }
            }
        }

        return error;
    }

    /**
     * Public and static, so it can be called outside this task. It records 99098 as the special
     * session error code but does not shut the SDK down.
     */
    public static void handleUnsupportedSdk() {
        JalvibexCore sdkContext = JalvibexCore.getInstance();
        String sdkVersion = sdkContext.getPreferences().getLastVersion();
        JalvibexLog.logInfoAndReport(TAG, "Got UNSUPPORTED_SDK_TOKEN_CODE for the version " + sdkVersion, true);
        Log.w(
                JalvibexInternal.LOG_TAG,
                StringUtils.format(
                        "Jalvibex version {0} is too old. Please, update Jalvibex to a newer version.",
                        sdkVersion));

        sdkContext.getPreferences().setSpecialSessionErrorCode(99098);
    }

    @Override
    protected void onPostExecute(com.jalvibex.library.task.AsyncTaskResult result) {
        super.onPostExecute(result);

        if (result.hasError()) {
            JalvibexException.FailureReason reason = JalvibexException.FailureReason.fromException(result.getError());
            // Failures classed as NetworkUnavailable are not logged as errors; every other failure
            // is.
            if (reason != JalvibexException.FailureReason.NetworkUnavailable) {
                JalvibexLog.logError(TAG, "CreateSessionTask failed", result.getError());
            }
        }
    }
}
