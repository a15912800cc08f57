package com.jalvibex.library.ktor3

import android.os.Looper
import com.jalvibex.library.Jalvibex
import com.jalvibex.library.JalvibexKtor3InitProvider
import com.jalvibex.library.data.IssueSeverity
import com.jalvibex.stubs.StubServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowStatFs
import java.time.Duration

/** The init provider registers the extension (as the system creates it, before the app's launch); Jalvibex.launch launches it. */
@RunWith(RobolectricTestRunner::class)
class JalvibexKtor3Test {
    private val server = MockWebServer()
    private val endpoint = StubServer()

    @Before
    fun launch() {
        // Robolectric reports no free space on /data, which the SDK reads as a full disk.
        ShadowStatFs.registerStats("/data", 1000000, 1000000, 1000000)
        ShadowChoreographer.setPaused(true)
        server.start()
        Robolectric.setupContentProvider(JalvibexKtor3InitProvider::class.java)
        Jalvibex.launch(RuntimeEnvironment.getApplication(), "test-token", hashMapOf<String, Any>("endpoint" to endpoint.url()))
        idle(1000)
    }

    @After
    fun tearDown() {
        Jalvibex.stop()
        server.shutdown()
        endpoint.close()
    }

    @Test
    fun callsArriveInTheReportWithTheirBodies() {
        server.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody("{\"a\":1}"))
        server.enqueue(MockResponse().setResponseCode(201).setHeader("Content-Type", "text/plain").setBody("made"))
        runBlocking {
            val client = HttpClient(CIO) { install(JalvibexKtor3Plugin.plugin) }
            assertEquals("{\"a\":1}", client.get(server.url("/items").toString()).bodyAsText())
            client.post(server.url("/items").toString()) {
                contentType(ContentType.Application.Json)
                setBody("{\"name\":\"x\"}")
            }
            client.close()
        }

        val url = server.url("/items").toString()
        assertEquals(
            listOf(
                "before GET $url", "complete GET $url 200 {\"a\":1}",
                "before POST $url {\"name\":\"x\"}", "complete POST $url 201 made"
            ),
            uploadedNetworkEvents().filter { it.contains("/items") }
        )
    }

    /** Uploads a report; returns the network events of the bundle that reaches the stub server, one line each. */
    private fun uploadedNetworkEvents(): List<String> {
        Jalvibex.upload("ktor", "calls", IssueSeverity.VeryLow)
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
