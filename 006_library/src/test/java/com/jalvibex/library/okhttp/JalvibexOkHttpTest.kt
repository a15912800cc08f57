package com.jalvibex.library.okhttp

import android.os.Looper
import com.jalvibex.library.Jalvibex
import com.jalvibex.library.JalvibexOkHttpInitProvider
import com.jalvibex.library.data.IssueSeverity
import com.jalvibex.library.contracts.network.NetworkInterceptionMode
import com.jalvibex.library.interception.network.JalvibexNetworkInterceptionCoordinator
import com.jalvibex.stubs.StubServer
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowStatFs
import java.io.IOException
import java.time.Duration

/** The init provider registers the extension (as the system creates it, before the app's launch); Jalvibex.launch launches it. */
@RunWith(RobolectricTestRunner::class)
class JalvibexOkHttpTest {
    private val server = MockWebServer()

    companion object {
        // One stub server for the class, as the core's launch tests have it.
        private val endpoint = StubServer()

        @JvmStatic
        @AfterClass
        fun closeEndpoint() = endpoint.close()
    }

    @Before
    fun setUp() {
        // Robolectric reports no free space on /data, which the SDK reads as a full disk.
        ShadowStatFs.registerStats("/data", 1000000, 1000000, 1000000)
        ShadowChoreographer.setPaused(true)
        server.start()
        Robolectric.setupContentProvider(JalvibexOkHttpInitProvider::class.java)
    }

    @After
    fun tearDown() {
        // an unfinished upload would hold back the next test's sends
        idle(1000)
        Jalvibex.stop()
        server.shutdown()
    }

    private fun launch(vararg extra: Pair<String, Any>) {
        Jalvibex.launch(RuntimeEnvironment.getApplication(), "test-token", hashMapOf<String, Any>("endpoint" to endpoint.url(), *extra))
        idle(1000)
    }

    @Test
    fun callsArriveInTheReportWithStatusAndBody() {
        launch()
        val client = JalvibexOkHttpInterceptor.addIfAbsent(OkHttpClient.Builder()).build()
        server.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody("{\"a\":1}"))
        server.enqueue(MockResponse().setResponseCode(201).setHeader("Content-Type", "text/plain").setBody("made"))
        client.newCall(Request.Builder().url(server.url("/items")).build()).execute().use { assertEquals("{\"a\":1}", it.body()!!.string()) }
        val json = MediaType.parse("application/json")
        client.newCall(Request.Builder().url(server.url("/items")).post(RequestBody.create(json, "{\"name\":\"x\"}")).build()).execute().close()
        // A failed status shows its status text, a failed call the exception's message.
        server.enqueue(MockResponse().setResponseCode(404))
        client.newCall(Request.Builder().url(server.url("/gone")).build()).execute().close()
        val down = MockWebServer().apply { start(); shutdown() }.url("/down")
        val failure = assertThrows(IOException::class.java) { client.newCall(Request.Builder().url(down).build()).execute() }

        val url = server.url("/items")
        val gone = server.url("/gone")
        assertEquals(
            listOf(
                "before GET $url", "complete GET $url 200 {\"a\":1}",
                "before POST $url {\"name\":\"x\"}", "complete POST $url 201 made",
                "before GET $gone", "complete GET $gone 404 Client Error",
                "before GET $down", "error GET $down ${failure.javaClass.simpleName} ${failure.message}"
            ),
            uploadedNetworkEvents()
        )
    }

    @Test
    fun modeNoneCapturesNothing() {
        // Without the built-in network capture and the performance spans nothing asks for network events.
        launch("com.jalvibex.option.capture.network" to false, "com.jalvibex.option.performance.enabled" to false)
        assertEquals(NetworkInterceptionMode.NONE, JalvibexNetworkInterceptionCoordinator.getInstance().requiredInterceptionMode)
        val client = JalvibexOkHttpInterceptor.addIfAbsent(OkHttpClient.Builder()).build()
        server.enqueue(MockResponse().setBody("plain"))
        client.newCall(Request.Builder().url(server.url("/none")).build()).execute().close()
        assertEquals(emptyList<String>(), uploadedNetworkEvents().filter { it.contains("/none") })
    }

    /** Uploads a report; returns the network events of the bundle that reaches the stub server, one line each. */
    private fun uploadedNetworkEvents(): List<String> {
        val before = endpoint.requests("PUT", "/bundles/").size
        Jalvibex.upload("okhttp", "calls", IssueSeverity.VeryLow)
        val end = System.currentTimeMillis() + 20000
        while (endpoint.requests("PUT", "/bundles/").size == before && System.currentTimeMillis() < end) idle(100)
        val bundle = endpoint.requests("PUT", "/bundles/").getOrNull(before) ?: throw AssertionError(endpoint.describe())
        return bundle.zipEntries().filterKeys { it.endsWith("events.network.json") }.values.flatMap { file ->
            val events = JSONObject(file).getJSONArray("events")
            (0 until events.length()).map { events.getJSONObject(it) }.map { e ->
                listOfNotNull(e.getString("type"), e.getString("method"), e.getString("url"), e.opt("status"), e.opt("error"), e.optJSONObject("custom")?.opt("body"), e.optJSONObject("custom")?.opt("error")).joinToString(" ")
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
