/*
 * Older com.squareup.okhttp counterpart of the okhttp3 interceptor, performing the same Before and
 * completion reporting around proceed under one connection id.
 */
package com.jalvibex.library.network;

import com.jalvibex.library.util.LogWrapper;
import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.UUID;

public class OldOkHttpInterceptor implements Interceptor {

    private static final String sLogTag = OldOkHttpInterceptor.class.getSimpleName();

    private static final boolean sIsVerbose = false;


    @Override
    public com.squareup.okhttp.Response intercept(Chain chain) throws IOException {
        // A fresh UUID per call ties the Before event to its completion event, including in the
        // error case.
        String connectionId = UUID.randomUUID().toString();

        if (sIsVerbose)
            LogWrapper.trace(sLogTag, MessageFormat.format("intercept: preparing to call before event for connection id {0}", connectionId));
        NetworkEventsCollector.getInstance().postBeforeEvent(chain, connectionId);

        // Left null if proceed throws, so the completion event is then built from the exception.
        com.squareup.okhttp.Response response = null;

        try {
            if (sIsVerbose)
                LogWrapper.trace(sLogTag, MessageFormat.format("intercept: calling proceed for request {0} and connection id {1}", chain.request(), connectionId));
            response = chain.proceed(chain.request());
        } catch (Exception e) {
            if (sIsVerbose)
                LogWrapper.trace(sLogTag, MessageFormat.format("intercept: proceed call ended with error for connection id {0}", connectionId));
            NetworkEventsCollector.getInstance().postCompleteEvent(chain, response, connectionId, e);
            // Rethrown after the error event is posted, so the caller sees the same failure.
            throw e;
        }

        if (sIsVerbose)
            LogWrapper.trace(sLogTag, MessageFormat.format("intercept: proceed call is done for connection id {0}", connectionId));
        NetworkEventsCollector.getInstance().postCompleteEvent(chain, response, connectionId, null);

        return response;
    }
}
