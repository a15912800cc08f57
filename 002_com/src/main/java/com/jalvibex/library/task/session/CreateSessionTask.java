/*
 * Creates or refreshes a server session off the main thread. doInBackground runs createSession2,
 * which reuses a stored access token unless the task is forced. Otherwise it sends a
 * create-session request built from the app token, the stored token and the app environment, and
 * stores a successful response. Exceptions and out-of-memory errors are returned inside
 * AsyncTaskResult rather than thrown. handleError maps some server error codes to side effects and
 * to InvalidAppToken, and onPostExecute logs any error except NetworkUnavailable.
 */
package com.jalvibex.library.task.session;

import android.os.AsyncTask;
import android.util.Log;

import com.jalvibex.library.Jalvibex;
import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.JalvibexException;
import com.jalvibex.library.send.SendBundleManager;
import com.jalvibex.library.serverapi.JalvibexService;
import com.jalvibex.library.serverapi.data.CreateSessionRequest;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.task.AsyncTaskResult;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.StringUtils;

import java.text.MessageFormat;

import retrofit2.Response;

public class CreateSessionTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>>
{
    private static final String logTag = CreateSessionTask.class.getSimpleName();

    private final String appToken;
    private final boolean force;

    public CreateSessionTask(String appToken, boolean force)
    {
        this.appToken = appToken;
        this.force = force;
    }

    protected AsyncTaskResult<Boolean> createSession2(Void... params)
    {
        try
        {
            AsyncTaskResult<Boolean> returnResult = null;
            JalvibexCore core = JalvibexCore.getInstance();

            CreateSessionResponse sessionResponse = core.getResourceStore().getSessionResponse();
            // Stays empty when no response or no result is stored, so the method goes on to
            // request a new session.
            String accessToken = "";
            if (null != sessionResponse && null != sessionResponse.result)
            {
                accessToken = sessionResponse.result.access_token;
            }

            // if there is a valid access token and its not forced to create new one, return
            if (!StringUtils.isNullOrEmpty(accessToken) && !force)
            {
                // With a stored token and force false, no network call is made and the result is
                // success.
                return new AsyncTaskResult<>(true);
            }

            CreateSessionRequest sessionRequest = new CreateSessionRequest();
            sessionRequest.app_token = appToken;
            sessionRequest.access_token = accessToken;
            sessionRequest.environment = core.buildEnvironment(core.getApplication());

            // execute() is a blocking Retrofit call, which is acceptable because this runs on the
            // AsyncTask background thread; a network failure throws and the catch below turns it
            // into an error result.
            Response<CreateSessionResponse> response = SendBundleManager
                    .getInstance()
                    .getRetrofit()
                    .create(JalvibexService.class)
                    .createSession(sessionRequest)
                    .execute();

            // All three checks must pass: HTTP success, the ok flag set, and no error object. Only
            // then is the response stored so later runs can reuse its access token.
            if (response.isSuccessful()
                    && response.body().ok
                    && (null == response.body().error))
            {
                core.getResourceStore().setSessionResponse(response.body());
                returnResult = new AsyncTaskResult<>(true);
            }
            else
            {
                // handleError returns an exception in every case, so this branch always yields an
                // error result.
                returnResult = new AsyncTaskResult<>(handleError(response));
            }

            return returnResult;
        }
        catch (Exception | OutOfMemoryError exception)
        {
            // OutOfMemoryError is caught as well, so it reaches handleResult as an error instead
            // of escaping the background thread.
            return new AsyncTaskResult<>(exception);
        }
    }

    protected void handleResult(AsyncTaskResult<Boolean> result)
    {
        // Calls AsyncTask's base onPostExecute rather than this class's override, which would call
        // handleResult again.
        super.onPostExecute(result);
        if (result.hasError())
        {
            JalvibexException.ErrorCode errorCode = JalvibexException.ErrorCode.fromError(result.getError());
            // Network-unavailable failures are left unlogged; every other error is logged.
            if (errorCode != JalvibexException.ErrorCode.NetworkUnavailable)
            {
                Logger.error(logTag, "CreateSessionTask failed", result.getError());
            }
        }
    }

    /**
     * Always returns an exception, even when the body carries no error object. In that case the
     * error code is left as JalvibexException sets it by default.
     */
    private JalvibexException handleError(Response<CreateSessionResponse> response)
    {
        JalvibexCore core = JalvibexCore.getInstance();
        // The message names the body's error object, or the status when there is no body, e.g.
        // "HTTP 500".
        JalvibexException exception = new JalvibexException("CreateSessionTask failed with error: "
                + (null != response.body() ? response.body().error : "HTTP " + response.code()));

        if (null != response.body() && null != response.body().error)
        {
            // The first switch only runs side effects, and codes not listed here get none. Codes
            // 14019, 99099 and 11004 call registerSession, while 99098 records the server error
            // code.
            switch (response.body().error.code)
            {
                // invalid app token
                case 14019:
                    Logger.warning(logTag, "Invalid app token, kill SDK.", true);
                    core.registerSession();
                    break;

                // unsupported SDK version
                case 99098:
                    handleUnsupportedSdk();
                    break;

                // server asks to kill the SDK
                case 99099:
                    Logger.info(logTag, "Server asked to kill SDK");
                    core.registerSession();
                    break;

                // application type mismatch
                case 11004:
                    Logger.warning(logTag, "Got APPLICATION_TYPE_MISMATCH_CODE for the app token " + appToken, true);
                    Log.w(Jalvibex.LOG_TAG, MessageFormat.format("It seems that application token {0} belongs to an application of another type (iOS or Web)", appToken));
                    core.registerSession();
                    break;
            }

            // Only 99098, 14019 and 11004 (not 99099) set InvalidAppToken and replace the stored
            // session response with one flagged invalid.
            switch (response.body().error.code)
            {
                case 99098:
                case 14019:
                case 11004:
                    exception.setErrorCode(JalvibexException.ErrorCode.InvalidAppToken);
                    core.getResourceStore().setSessionResponse((new CreateSessionResponse()).withIsInvalid(true));
                    break;
            }
        }

        return exception;
    }

    public static void handleUnsupportedSdk()
    {
        JalvibexCore core = JalvibexCore.getInstance();

        String version = core.getResourceStore().getVersion();
        Logger.warning(logTag, "Got UNSUPPORTED_SDK_TOKEN_CODE for the version " + version, true);
        Log.w(Jalvibex.LOG_TAG, MessageFormat.format("Jalvibex version {0} is too old. Please, update Jalvibex to a newer version.", version));
        // Persists the unsupported-version code in the resource store for other code to read.
        core.getResourceStore().setServerErrorCode(99098);
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<Boolean> result)
    {
        handleResult(result);
    }

    @Override
    protected AsyncTaskResult<Boolean> doInBackground(Void... params)
    {
        return createSession2(params);
    }
}
