/*
 * Reports every OkHttp call as NetworkEvents to the consumer in the static config. A started event
 * is sent before the call proceeds, then a completed or errored event follows, and all of them
 * share one random call ID. While config is null, calls pass straight through. activate and
 * deactivate swap the volatile config. addIfAbsent installs the interceptor at most once per
 * builder. headersToMap and isTextualContentType shape the event headers and decide which bodies
 * count as text.
 */
package com.jalvibex.library.okhttp

import android.util.ArrayMap
import com.jalvibex.library.contracts.exchange.NetworkEvent.NetworkBodyAbsenceReason
import com.jalvibex.library.contracts.exchange.NetworkEvent.NetworkEventStage
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okio.Buffer
import java.io.IOException
import java.util.Locale
import java.util.UUID

class JalvibexOkHttpInterceptor : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        // Config is read once into cfg, so a deactivate during the call does not change how this
        // call's events are built.
        val cfg = config ?: return chain.proceed(chain.request())

        val request = chain.request()
        val method = request.method()
        // Shared correlation ID — the same [callId] links the Started event with its Completed or Errored event.
        val callId = UUID.randomUUID().toString()
        val consumer = cfg.consumer

        // --- Start: build and send NetworkEvent ---
        val requestEvent = consumer.obtainEvent(System.currentTimeMillis(), NetworkEventStage.RequestStarted, callId, "okhttp", method)
        // obtainEvent may return null; the event is then skipped, but the request still goes
        // ahead.
        if (requestEvent != null) {
            requestEvent.url = request.url().toString()
            requestEvent.headers = headersToMap(request.headers())
            // Capture the outgoing body if enabled and under the configured size cap.
            if (!cfg.captureBodies) {
                requestEvent.bodyAbsenceReason = NetworkBodyAbsenceReason.NoData
            } else {
                val reqBody = request.body()
                if (reqBody != null) {
                    val reqCt = reqBody.contentType()
                    // contentLength is -1 when the size is unknown, which passes this check. The
                    // size check after writing catches it instead: with a cap of 20480, an
                    // unknown-length 30000-byte body is written out and then dropped.
                    if ((cfg.captureBodyWithoutType || isTextualContentType(reqCt?.toString())) &&
                        reqBody.contentLength() <= cfg.maxBodySize
                    ) {
                        try {
                            val buf = Buffer()
                            // Writing into a separate Buffer serializes the body for logging. Any
                            // exception here is swallowed and leaves the event body unset.
                            reqBody.writeTo(buf)
                            if (buf.size() <= cfg.maxBodySize) {
                                // Uses the charset from the content type, or UTF-8 when there is
                                // none.
                                val charset = reqCt?.charset(Charsets.UTF_8) ?: Charsets.UTF_8
                                requestEvent.body = buf.readString(charset)
                            }
                        } catch (ignored: Exception) {}
                    }
                }
            }
            consumer.addNetworkEvent(requestEvent, true)
        }

        // --- Execute ---
        val response: Response
        try {
            response = chain.proceed(request)
        } catch (e: IOException) {
            val errEvent = consumer.obtainEvent(System.currentTimeMillis(), NetworkEventStage.RequestErrored, callId, "okhttp", method)
            if (errEvent != null) {
                errEvent.url = request.url().toString()
                errEvent.errorShortMessage = e.javaClass.simpleName
                errEvent.errorDescription = e.message
                consumer.addNetworkEvent(errEvent, true)
            }
            throw e
        } catch (e: RuntimeException) {
            val errEvent = consumer.obtainEvent(System.currentTimeMillis(), NetworkEventStage.RequestErrored, callId, "okhttp", method)
            if (errEvent != null) {
                errEvent.url = request.url().toString()
                errEvent.errorShortMessage = e.javaClass.simpleName
                errEvent.errorDescription = e.message
                consumer.addNetworkEvent(errEvent, true)
            }
            throw e
        }

        // --- Completed: proceed() returned successfully (any HTTP status code) ---
        val completedEvent = consumer.obtainEvent(System.currentTimeMillis(), NetworkEventStage.RequestCompleted, callId, "okhttp", method)
        if (completedEvent != null) {
            // Takes the URL from the request attached to the response, which can differ from the
            // request passed on if a downstream interceptor replaced it.
            completedEvent.url              = response.request().url().toString()
            completedEvent.setResponseCode(response.code())
            completedEvent.statusText       = response.message()
            completedEvent.headers          = headersToMap(response.headers())
            // peekBody is non-destructive — the body stream remains readable for the app
            if (!cfg.captureBodies) {
                completedEvent.bodyAbsenceReason = NetworkBodyAbsenceReason.NoData
            } else {
                val responseBody = response.body()
                if (responseBody != null) {
                    val ct = responseBody.contentType()
                    if (cfg.captureBodyWithoutType || isTextualContentType(ct?.toString())) {
                        try {
                            // peekBody copies at most maxBodySize bytes, so large responses are
                            // cut off rather than dropped. With a cap of 20480, a 50000-byte JSON
                            // response yields its first 20480 bytes.
                            completedEvent.body = response.peekBody(cfg.maxBodySize.toLong()).string()
                        } catch (ignored: Exception) {}
                    }
                }
            }
            consumer.addNetworkEvent(completedEvent, true)
        }

        return response
    }

    companion object {

        /**
         * Volatile makes a config written by the mode listener visible to the threads that run
         * OkHttp calls.
         */
        @Volatile
        @JvmStatic
        var config: InterceptorConfig? = null
            private set

        @JvmStatic
        fun activate(cfg: InterceptorConfig) { config = cfg }

        @JvmStatic
        fun deactivate() { config = null }

        /**
         * Adds the interceptor to the builder only if not already present.
         */
        @JvmStatic
        fun addIfAbsent(builder: OkHttpClient.Builder): OkHttpClient.Builder {
            // Only the application interceptors list is scanned; an instance added as a network
            // interceptor is not detected.
            for (interceptor in builder.interceptors()) {
                if (interceptor is JalvibexOkHttpInterceptor) return builder
            }
            return builder.addInterceptor(JalvibexOkHttpInterceptor())
        }

        @JvmStatic
        fun headersToMap(headers: Headers): Map<String, String> {
            val size = headers.size()
            if (size == 0) return emptyMap()
            val map = ArrayMap<String, String>(size)

            for (i in 0 until size) {
                val name = headers.name(i)
                val value = headers.value(i)
                val existing = map[name]
                // Repeated header names are joined with a newline: two Set-Cookie values "a=1" and
                // "b=2" become "a=1\nb=2". Keys are compared exactly as given, so "Accept" and
                // "accept" stay separate.
                if (existing != null) map[name] = "$existing\n$value" else map[name] = value
            }
            return map
        }

        @JvmStatic
        fun isTextualContentType(ct: String?): Boolean {
            // A missing content type counts as non-text, so such bodies are captured only when
            // captureBodyWithoutType is set.
            if (ct == null) return false
            val lower = ct.lowercase(Locale.US)
            if (lower.startsWith("text/")) return true
            // Types whose main type is not text/ but carry text/JSON/XML bodies
            val slash = lower.indexOf('/')
            if (slash < 0) return false
            val rest = lower.substring(slash + 1)
            val semi = rest.indexOf(';')
            // Parameters after ';' are removed. For "application/vnd.api+json; charset=utf-8" the
            // subtype is "vnd.api+json", which is textual; "image/png" is not.
            val subtype = if (semi >= 0) rest.substring(0, semi).trim() else rest.trim()
            return subtype.contains("json") || subtype.contains("xml") || subtype.contains("x-www-form-urlencoded")
        }
    }
}
