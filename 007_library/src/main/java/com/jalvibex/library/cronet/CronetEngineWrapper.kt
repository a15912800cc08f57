/*
 * Wraps a CronetEngine so that, while JalvibexCronet.config is set, each new request builder gets
 * an InstrumentedCallback around the caller's callback; every other engine method forwards
 * unchanged to the delegate.
 */
package com.jalvibex.library.cronet

import com.jalvibex.library.JalvibexCronet
import org.chromium.net.CronetEngine
import org.chromium.net.UrlRequest
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandlerFactory
import java.util.concurrent.Executor

/**
 * Wrapping [org.chromium.net.CronetEngine] allows to intercept network requests
 * through the Cronet engine. Use [JalvibexCronet.instrument] when creating the engine.
 *
 * Engine will not create instrumented request builder when interception is disabled.
 */
class CronetEngineWrapper(val delegate: CronetEngine) : CronetEngine() {

    override fun newUrlRequestBuilder(
        url: String,
        callback: UrlRequest.Callback,
        executor: Executor
    ): UrlRequest.Builder {
        // Config is read once per builder, so a mode change affects only builders created
        // afterwards; a null config passes the caller's callback straight through.
        val cfg = JalvibexCronet.config
            ?: return delegate.newUrlRequestBuilder(url, callback, executor)

        val instrumentedCallback = InstrumentedCallback(callback, url, cfg)
        // The delegate builder is given the instrumented callback so Cronet reports request events
        // through it, and the returned builder wraps the real one with that same callback and
        // config.
        val realBuilder = delegate.newUrlRequestBuilder(url, instrumentedCallback, executor)
        return InstrumentedRequestBuilder(realBuilder, instrumentedCallback, cfg)
    }

    override fun createURLStreamHandlerFactory(): URLStreamHandlerFactory {
        return delegate.createURLStreamHandlerFactory()
    }

    /**
     * Connections opened here come straight from the delegate and are not passed through the
     * instrumented callback.
     */
    override fun openConnection(url: URL): URLConnection {
        return delegate.openConnection(url)
    }

    override fun getVersionString(): String {
        return delegate.versionString
    }

    override fun shutdown() {
        delegate.shutdown()
    }

    override fun getGlobalMetricsDeltas(): ByteArray {
        return delegate.globalMetricsDeltas
    }

    override fun startNetLogToFile(fileName: String, logAll: Boolean) {
        delegate.startNetLogToFile(fileName, logAll)
    }

    override fun stopNetLog() {
        delegate.stopNetLog()
    }
}
