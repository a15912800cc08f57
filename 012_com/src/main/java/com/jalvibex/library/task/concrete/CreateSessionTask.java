/*
 * Requests a new server session on a background thread. doInBackground sends the stored session's
 * access token, the app token and the server environment through a Retrofit service, and stores
 * the returned session in preferences when the call succeeds. Failures come back inside the result
 * instead of being thrown, and onPostExecute, on the main thread, logs them.
 */
package com.jalvibex.library.task.concrete;

import android.content.Context;
import android.os.AsyncTask;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.JalvibexException;
import com.jalvibex.library.send.SendBundleManager;
import com.jalvibex.library.serverapi.JalvibexService;
import com.jalvibex.library.serverapi.data.CreateSessionRequest;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.task.AsyncTaskResult;
import com.jalvibex.library.util.LogWrapper;

import retrofit2.Call;
import retrofit2.Response;

public class CreateSessionTask extends AsyncTask<Void, Integer, AsyncTaskResult<Boolean>> {

    private static final String sLogTag = CreateSessionTask.class.getSimpleName();

    private Context mContext;
    private String mAppToken;

    public CreateSessionTask(Context context, String appToken) {
        mContext = context;
        mAppToken = appToken;
    }

    @Override
    protected AsyncTaskResult<Boolean> doInBackground(Void... params) {
        try {
            // Stays empty when no session was stored yet or the stored one has no result, so the
            // first request carries no earlier token.
            String accessToken = "";

            CreateSessionResponse serverSession = JalvibexEnvironment.getInstance().getPreferences().getServerSession();
            if (serverSession != null && serverSession.result != null) {
                accessToken = serverSession.result.access_token;
            }

            CreateSessionRequest requestBody = new CreateSessionRequest();
            requestBody.app_token = mAppToken;
            requestBody.access_token = accessToken;
            requestBody.environment = JalvibexEnvironment.getInstance().getServerApiEnvironment(mContext);

            JalvibexService jalviBexService = SendBundleManager.getInstance().getJalvibexRetrofit().create(JalvibexService.class);
            Call<CreateSessionResponse> sessionCall = jalviBexService.createSession(requestBody);

            // Blocking call, which is allowed here because doInBackground runs off the main
            // thread; network errors throw and end up in the catch below.
            Response<CreateSessionResponse> sessionResponse = sessionCall.execute();
            if (!sessionResponse.isSuccessful() || !sessionResponse.body().ok || sessionResponse.body().error != null) {

                // The message carries the server's error object when a body exists, otherwise the
                // HTTP status code, e.g. "HTTP 500".
                JalvibexException resultException = new JalvibexException("CreateSessionTask failed with error: "
                        + (sessionResponse.body() != null ? sessionResponse.body().error : "HTTP " + sessionResponse.code()));

                if (sessionResponse.body() != null && sessionResponse.body().error != null && sessionResponse.body().error.code == INVALID_APP_TOKEN_CODE) {
                    resultException.withReason(JalvibexException.Reason.InvalidAppToken);
                    // Replaces the stored session with a new response flagged invalid, so the
                    // previous session is no longer what later reads of preferences return.
                    JalvibexEnvironment.getInstance().getPreferences().putServerSession(
                        new CreateSessionResponse().withIsInvalid(true)
                    );
                }

                return new AsyncTaskResult<Boolean>(resultException);
            }

            // The whole body is stored; its result's access token is what the next run reads back
            // when it builds the request.
            JalvibexEnvironment.getInstance().getPreferences().putServerSession(sessionResponse.body());

            return new AsyncTaskResult<Boolean>(true);
        } catch (Exception e) {
            return new AsyncTaskResult<Boolean>(e);
        }
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<Boolean> asyncTaskResult) {
        super.onPostExecute(asyncTaskResult);

        if (asyncTaskResult.hasError()) {
            LogWrapper.logException(sLogTag, "CreateSessionTask failed", asyncTaskResult.getError(), Scope.Generation);
        }
    }

    private static final int INVALID_APP_TOKEN_CODE = 14019;
}
