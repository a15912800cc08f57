package com.jalvibex.library.cronet

import android.os.Looper
import com.jalvibex.library.Jalvibex
import com.jalvibex.stubs.StubServer
import com.jalvibex.library.JalvibexCronet
import com.jalvibex.library.JalvibexCronetInitProvider
import com.jalvibex.library.data.IssueSeverity
import com.jalvibex.stubs.cronet.StandInCronetEngine
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.chromium.net.CronetEngine
import org.chromium.net.CronetException
import org.chromium.net.UploadDataProviders
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowStatFs
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** The init provider registers the extension (as the system creates it, before the app's launch); Jalvibex.launch launches it. */
@RunWith(RobolectricTestRunner::class)
class JalvibexCronetTest {
    private val server = MockWebServer()
    private val endpoint = StubServer()
    private val executor = Executors.newSingleThreadExecutor()

    @Before
    fun launch() {
        // Robolectric reports no free space on /data, which the SDK reads as a full disk.
        ShadowStatFs.registerStats("/data", 1000000, 1000000, 1000000)
        ShadowChoreographer.setPaused(true)
        server.start()
        Robolectric.setupContentProvider(JalvibexCronetInitProvider::class.java)
        Jalvibex.launch(RuntimeEnvironment.getApplication(), "test-token", hashMapOf<String, Any>("endpoint" to endpoint.url()))
        idle(1000)
    }

    @After
    fun tearDown() {
        Jalvibex.stop()
        executor.shutdown()
        server.shutdown()
        endpoint.close()
    }

    @Test
    fun requestsThroughTheInstrumentedEngineArriveInTheReport() {
        server.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody("{\"a\":1}"))
        // Header names in another case (Cronet's response header map ignores case, as does the request body's lookup)
        server.enqueue(MockResponse().setResponseCode(201).setHeader("Content-type", "text/plain").setBody("made"))
        val engine = JalvibexCronet.instrument(StandInCronetEngine())
        val url = server.url("/items").toString()

        assertEquals("{\"a\":1}", run(engine, url) {})
        assertEquals("made", run(engine, url) {
            setHttpMethod("POST")
            addHeader("Content-type", "application/json")
            setUploadDataProvider(UploadDataProviders.create("{\"name\":\"x\"}".toByteArray()), executor)
        })
        assertEquals("{\"name\":\"x\"}", server.takeRequest().let { server.takeRequest().body.readUtf8() })
        // Sent in pieces, into one buffer that the app does not clear between reads.
        server.enqueue(MockResponse().setHeader("Content-Type", "text/plain").setBody("abcdefgh").throttleBody(2, 50, TimeUnit.MILLISECONDS))
        assertEquals("abcdefgh", run(engine, url, reuse = true) {})

        assertEquals(
            listOf(
                "before GET $url", "complete GET $url 200 {\"a\":1}",
                // The started event waits until Cronet has read the upload, so it carries the request body.
                "before POST $url {\"name\":\"x\"}", "complete POST $url 201 made",
                "before GET $url", "complete GET $url 200 abcdefgh"
            ),
            uploadedNetworkEvents().filter { it.contains("/items") }
        )
    }

    /** Runs one request the way an app drives Cronet, and returns the response body; with reuse the app reads on into its buffer without clearing it. */
    private fun run(engine: CronetEngine, url: String, reuse: Boolean = false, setup: UrlRequest.Builder.() -> Unit): String {
        val done = CountDownLatch(1)
        val body = ByteArrayOutputStream()
        val callback = object : UrlRequest.Callback() {
            override fun onRedirectReceived(request: UrlRequest, info: UrlResponseInfo, newLocationUrl: String) = request.followRedirect()
            override fun onResponseStarted(request: UrlRequest, info: UrlResponseInfo) = request.read(ByteBuffer.allocateDirect(1024))
            override fun onReadCompleted(request: UrlRequest, info: UrlResponseInfo, buffer: ByteBuffer) {
                buffer.flip()
                buffer.position(if (reuse) body.size() else 0)
                val bytes = ByteArray(buffer.remaining()).also { buffer.get(it) }
                body.write(bytes)
                if (reuse) buffer.limit(buffer.capacity()) else buffer.clear()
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

    /** Uploads a report; returns the network events of the bundle that reaches the stub server, one line each. */
    private fun uploadedNetworkEvents(): List<String> {
        Jalvibex.upload("cronet", "calls", IssueSeverity.VeryLow)
        val end = System.currentTimeMillis() + 20000
        while (endpoint.requests("PUT", "/bundles/").isEmpty() && System.currentTimeMillis() < end) idle(100)
        val bundle = endpoint.requests("PUT", "/bundles/").firstOrNull() ?: throw AssertionError(endpoint.describe())
        return bundle.zipEntries().filterKeys { it.endsWith("events.network.json") }.values.flatMap { file ->
            val events = JSONObject(file).getJSONArray("events")
            (0 until events.length()).map { events.getJSONObject(it) }.map { e ->
                listOfNotNull(e.getString("type"), e.getString("method"), e.getString("url"), e.opt("status"), e.getJSONObject("custom").opt("body")).joinToString(" ")
            }
        }
    }

    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            Thread.sleep(10)
        }
    }
}
