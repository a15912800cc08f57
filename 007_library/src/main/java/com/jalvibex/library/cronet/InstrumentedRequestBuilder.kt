/*
 * Wraps a Cronet UrlRequest.Builder so every setting reaches the delegate, while the shared
 * InstrumentedCallback learns the method, headers and upload provider it needs for events. Each
 * override returns this rather than the delegate's result, so chained calls keep passing through
 * the wrapper. build wraps the delegate's request in InstrumentedUrlRequest.
 */
package com.jalvibex.library.cronet

import java.util.concurrent.Executor
import org.chromium.net.UploadDataProvider
import org.chromium.net.UrlRequest

internal class InstrumentedRequestBuilder(
    private val delegate: UrlRequest.Builder,
    private val callback: InstrumentedCallback,
    private val config: CronetInterceptorConfig
) : UrlRequest.Builder() {

    override fun addHeader(header: String, value: String): UrlRequest.Builder {
        callback.addRequestHeader(header, value)
        delegate.addHeader(header, value)
        return this
    }

    override fun setHttpMethod(method: String): UrlRequest.Builder {
        callback.method = method
        delegate.setHttpMethod(method)
        return this
    }

    override fun setUploadDataProvider(uploadDataProvider: UploadDataProvider, executor: Executor): UrlRequest.Builder {
        // With capture off, the provider goes to the delegate unwrapped and
        // callback.uploadProvider stays null, so the started event is recorded at start with no
        // body.
        if (!config.captureBodies) {
            delegate.setUploadDataProvider(uploadDataProvider, executor)
            return this
        }

        val capturing = CapturingUploadDataProvider(
            uploadDataProvider,
            callback,
            config.maxBodySize
        )
        // This must happen before start, because InstrumentedUrlRequest.start checks it to decide
        // whether to wait for the upload to be read before recording the started event.
        callback.uploadProvider = capturing
        delegate.setUploadDataProvider(capturing, executor)
        return this
    }

    override fun disableCache(): UrlRequest.Builder {
        delegate.disableCache()
        return this
    }

    override fun setPriority(priority: Int): UrlRequest.Builder {
        delegate.setPriority(priority)
        return this
    }

    override fun allowDirectExecutor(): UrlRequest.Builder {
        delegate.allowDirectExecutor()
        return this
    }

    override fun build(): UrlRequest {
        val innerRequest = delegate.build()
        // Constructing the wrapper stores it in callback.instrumentedRequest, which
        // onResponseStarted and onReadCompleted hand to the delegate.
        return InstrumentedUrlRequest(innerRequest, callback)
    }
}
