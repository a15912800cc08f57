/*
 * Wraps each okhttp3 call so that NetworkEventsCollector receives a Before event ahead of proceed
 * and a completion event after it. Both events share one random UUID connection id, so they can be
 * matched. On failure, the completion event is posted with the exception, which is then rethrown.
 */
package com.jalvibex.library.network;

import com.jalvibex.library.util.LogWrapper;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.UUID;

import okhttp3.Interceptor;
import okhttp3.Response;

public class OkHttpInterceptor implements Interceptor {

    private static final String sLogTag = OkHttpInterceptor.class.getSimpleName();

    /**
     * Constant false, so the trace calls below are skipped.
     */
    private static final boolean sIsVerbose = false;


    @Override
    public okhttp3.Response intercept(Chain chain) throws IOException {
        String generatedConnectionId = UUID.randomUUID().toString();

        if (sIsVerbose)
            LogWrapper.trace(sLogTag, MessageFormat.format("intercept: preparing to call before event for connection id {0}", generatedConnectionId));
        NetworkEventsCollector.getInstance().postBeforeEvent(chain, generatedConnectionId);

        // Stays null when proceed throws, which is how the completion step tells a failure from a
        // finished call.
        okhttp3.Response response = null;

        try {
            if (sIsVerbose)
                LogWrapper.trace(sLogTag, MessageFormat.format("intercept: calling proceed for request {0} and connection id {1}", chain.request(), generatedConnectionId));
            response = chain.proceed(chain.request());
        } catch (Exception e) {
            if (sIsVerbose)
                LogWrapper.trace(sLogTag, MessageFormat.format("intercept: proceed call ended with error for connection id {0}", generatedConnectionId));
            NetworkEventsCollector.getInstance().postCompleteEvent(chain, response, generatedConnectionId, e);
            // Rethrown after reporting, so the caller still sees the original failure.
            throw e;
        }

        if (sIsVerbose)
            LogWrapper.trace(sLogTag, MessageFormat.format("intercept: proceed call is done for connection id {0}", generatedConnectionId));
        NetworkEventsCollector.getInstance().postCompleteEvent(chain, response, generatedConnectionId, null);

        return response;
    }
}
