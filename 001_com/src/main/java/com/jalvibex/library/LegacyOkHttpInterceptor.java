/*
 * Reports each call through a com.squareup.okhttp interceptor chain to NetworkMonitor as a before
 * event and a completion event that share one random request id. The completion event carries the
 * response on success or the exception on failure.
 */
package com.jalvibex.library;

import com.squareup.okhttp.Interceptor;
import com.squareup.okhttp.Response;

import java.io.IOException;
import java.util.UUID;

public class LegacyOkHttpInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = null;
        // One id per intercepted call, so the before and complete events can be matched.
        String requestId = UUID.randomUUID().toString();

        NetworkMonitor.getInstance().postLegacyOkHttpBeforeEvent(chain, requestId);

        try {
            response = chain.proceed(chain.request());
        }
        catch (Exception e) {
            // Response is still null here because proceed threw before returning.
            NetworkMonitor.getInstance().postLegacyOkHttpCompleteEvent(chain, response, requestId, e);
            throw e;
        }

        NetworkMonitor.getInstance().postLegacyOkHttpCompleteEvent(chain, response, requestId,null);

        return response;
    }
}
