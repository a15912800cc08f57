/*
 * OkHttp interceptor that reports each call to NetworkMonitor as a before event and a complete
 * event. One random key ties the two together.
 */
package com.jalvibex.library;

import java.io.IOException;
import java.util.UUID;

import okhttp3.Interceptor;
import okhttp3.Response;

public class NetworkLoggingInterceptor implements Interceptor {

    public Response intercept(Chain chain) throws IOException {
        String key = UUID.randomUUID().toString();

        // Posted before the call proceeds, so the monitor sees the request even if the call then
        // fails.
        NetworkMonitor.getInstance().postLegacyOkHttpBeforeEvent(chain, key);

        Response response = null;
        try {
            response = chain.proceed(chain.request());
        } catch (Exception ex) {
            NetworkMonitor.getInstance().postLegacyOkHttpCompleteEvent(chain, response, key, ex);

            throw ex;
        }

        NetworkMonitor.getInstance().postLegacyOkHttpCompleteEvent(chain, response, key, null);

        return response;
    }
}
