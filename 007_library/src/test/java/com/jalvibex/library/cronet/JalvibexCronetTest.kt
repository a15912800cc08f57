package com.jalvibex.library.cronet

import com.jalvibex.library.Jalvibex
import com.jalvibex.stubs.StubServer
import com.jalvibex.library.JalvibexCronet
import com.jalvibex.library.JalvibexCronetInitProvider
import com.jalvibex.library.contracts.exchange.NetworkEvent
import com.jalvibex.library.contracts.network.NetworkEventListener
import com.jalvibex.library.contracts.network.NetworkInterceptionMode
import com.jalvibex.library.interception.network.NetworkEventHub
import com.jalvibex.stubs.cronet.StandInCronetEngine
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.chromium.net.CronetEngine
import org.chromium.net.CronetException
import org.chromium.net.UploadDataProviders
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** The init provider registers the extension (as the system creates it, before the app's launch); Jalvibex.launch launches it. */
@RunWith(RobolectricTestRunner::class)
class JalvibexCronetTest {
    private val server = MockWebServer()
    private val endpoint = StubServer()
    private val executor = Executors.newSingleThreadExecutor()
    private val seen = CopyOnWriteArrayList<String>()
    // FULL: bodies are captured; the listener copies what it needs, as events are recycled after it.
    private val listener = NetworkEventListener { e, _ -> seen.add(describe(e)) }

    @Before
    fun launch() {
        server.start()
        Robolectric.setupContentProvider(JalvibexCronetInitProvider::class.java)
        Jalvibex.launch(RuntimeEnvironment.getApplication(), "test-token", hashMapOf<String, Any>("endpoint" to endpoint.url()))
        NetworkEventHub.getInstance().addListener(listener, NetworkInterceptionMode.FULL)
    }

    @After
    fun tearDown() {
        NetworkEventHub.getInstance().removeListener(listener)
        executor.shutdown()
        server.shutdown()
        endpoint.close()
    }

    @Test
    fun requestsThroughTheInstrumentedEngineAreCaptured() {
        server.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody("{\"a\":1}"))
        server.enqueue(MockResponse().setResponseCode(201).setHeader("Content-Type", "text/plain").setBody("made"))
        val engine = JalvibexCronet.instrument(StandInCronetEngine())
        val url = server.url("/items").toString()

        assertEquals("{\"a\":1}", run(engine, url) {})
        assertEquals("made", run(engine, url) {
            setHttpMethod("POST")
            addHeader("Content-Type", "application/json")
            setUploadDataProvider(UploadDataProviders.create("{\"name\":\"x\"}".toByteArray()), executor)
        })
        assertEquals("{\"name\":\"x\"}", server.takeRequest().let { server.takeRequest().body.readUtf8() })

        assertEquals(
            listOf(
                "RequestStarted GET $url", "RequestCompleted GET $url 200 {\"a\":1}",
                // The started event is sent before Cronet reads the upload, so it carries no request body.
                "RequestStarted POST $url", "RequestCompleted POST $url 201 made"
            ),
            seen.filter { it.contains("/items") }
        )
    }

    /** Runs one request the way an app drives Cronet, and returns the response body. */
    private fun run(engine: CronetEngine, url: String, setup: UrlRequest.Builder.() -> Unit): String {
        val done = CountDownLatch(1)
        val body = ByteArrayOutputStream()
        val callback = object : UrlRequest.Callback() {
            override fun onRedirectReceived(request: UrlRequest, info: UrlResponseInfo, newLocationUrl: String) = request.followRedirect()
            override fun onResponseStarted(request: UrlRequest, info: UrlResponseInfo) = request.read(ByteBuffer.allocateDirect(1024))
            override fun onReadCompleted(request: UrlRequest, info: UrlResponseInfo, buffer: ByteBuffer) {
                buffer.flip()
                val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
                body.write(bytes)
                buffer.clear()
                request.read(buffer)
            }
            override fun onSucceeded(request: UrlRequest, info: UrlResponseInfo) = done.countDown()
            override fun onFailed(request: UrlRequest, info: UrlResponseInfo?, error: CronetException) = done.countDown()
            override fun onCanceled(request: UrlRequest, info: UrlResponseInfo?) = done.countDown()
        }
        engine.newUrlRequestBuilder(url, callback, executor).apply(setup).build().start()
        assertTrue(done.await(10, TimeUnit.SECONDS))
        return body.toString("UTF-8")
    }

    private fun describe(e: NetworkEvent): String =
        if (e.eventType == NetworkEvent.NetworkEventStage.RequestStarted) "${e.eventType?.name} ${e.method} ${e.url}" + (e.body?.let { " $it" } ?: "")
        else "${e.eventType?.name} ${e.method} ${e.url} ${e.responseCode} ${e.body}"
}
