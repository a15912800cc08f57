/*
 * Attaches network logging to several HTTP stacks: OkHttp 3 builders, legacy com.squareup.okhttp
 * clients, Ktor clients, OkHttp web sockets and Picasso's OkHttp3 downloader. The OkHttp paths add
 * a logging interceptor only when one of that type is not already present, so repeated calls don't
 * log twice. The Picasso path reuses the builder path on a rebuilt client.
 */
package com.jalvibex.library;

import com.squareup.picasso.OkHttp3Downloader;

import io.ktor.client.HttpClient;
import io.ktor.client.request.HttpRequestBuilder;
import io.ktor.client.request.HttpSendPipeline;
import io.ktor.client.statement.HttpResponseContainer;
import io.ktor.client.statement.HttpResponsePipeline;
import io.ktor.util.pipeline.PipelineContext;

import java.lang.reflect.Field;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public abstract class NetworkLogging {
    private static final String TAG = "z1";

    public static OkHttpClient.Builder addLoggingInterceptor(OkHttpClient.Builder builder) {
        List<Interceptor> interceptors = builder.interceptors();

        for (int i = 0; i < interceptors.size(); i++) {
            if (interceptors.get(i) instanceof NetworkLoggingInterceptor) {
                return builder;
            }
        }

        builder.addInterceptor(new NetworkLoggingInterceptor());
        return builder;
    }

    /**
     * Mutates the client's interceptor list in place rather than returning a builder.
     */
    public static void addLegacyLoggingInterceptor(com.squareup.okhttp.OkHttpClient client) {
        List<com.squareup.okhttp.Interceptor> interceptors = client.interceptors();

        for (int i = 0; i < interceptors.size(); i++) {
            if (interceptors.get(i) instanceof LegacyOkHttpInterceptor) {
                return;
            }
        }

        client.interceptors().add(new LegacyOkHttpInterceptor());
    }

    public static void installKtorLogging(HttpClient client) {
        // Requests are reported with their builder in the send pipeline's monitoring phase, and
        // responses after the response pipeline runs, both through ContentReader.
        client.getSendPipeline().intercept(
                HttpSendPipeline.Phases.getMonitoring(),
                (context, subject, continuation) -> {
                    ContentReader.onRequestBuilt((HttpRequestBuilder) context.getContext());
                    return null;
                });

        client.getResponsePipeline().intercept(
                HttpResponsePipeline.Phases.getAfter(),
                (context, value, continuation) -> {
                    ContentReader.reportCompletion((PipelineContext) context, (HttpResponseContainer) value);
                    return null;
                });
    }

    public static WebSocket newLoggingWebSocket(OkHttpClient client, Request request, WebSocketListener listener) {
        // The listener is set before the socket opens so the proxy handed to OkHttp can forward
        // every callback to it; the native socket is attached once newWebSocket returns it, and
        // callers get the logging wrapper instead.
        LoggingWebSocket loggingWebSocket = new LoggingWebSocket();
        loggingWebSocket.setListener(listener);

        WebSocket nativeWebSocket = client.newWebSocket(request, loggingWebSocket.getListenerProxy());
        loggingWebSocket.setSocket(nativeWebSocket);

        return loggingWebSocket;
    }

    public static boolean attachToPicassoDownloader(OkHttp3Downloader downloader) {
        try {
            Class<?> downloaderClass = OkHttp3Downloader.class;
            // Reads the downloader's private client field by reflection, rebuilds that client with
            // the interceptor through newBuilder and writes it back; a value that isn't an
            // OkHttpClient, or any reflection failure, yields false.
            Field clientField = downloaderClass.getDeclaredField("client");
            clientField.setAccessible(true);

            Object currentValue = clientField.get(downloader);
            if (!(currentValue instanceof OkHttpClient)) {
                return false;
            }

            OkHttpClient.Builder builder = addLoggingInterceptor(((OkHttpClient) currentValue).newBuilder());
            OkHttpClient newClient = builder.build();
            clientField.set(downloader, newClient);
            return true;
        } catch (Exception ex) {
            JalvibexLog.logError(TAG, "Failed to add network logging to Picasso downloader", ex);
            return false;
        }
    }
}
