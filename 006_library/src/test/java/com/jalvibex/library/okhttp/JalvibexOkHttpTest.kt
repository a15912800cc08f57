package com.jalvibex.library.okhttp

import com.jalvibex.library.Jalvibex
import com.jalvibex.stubs.StubServer
import com.jalvibex.library.contracts.exchange.NetworkEvent
import com.jalvibex.library.contracts.network.NetworkEventListener
import com.jalvibex.library.contracts.network.NetworkInterceptionMode
import com.jalvibex.library.interception.network.JalvibexNetworkInterceptionCoordinator
import com.jalvibex.library.interception.network.NetworkEventHub
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList

/** The init provider (manifest) registers the extension; Jalvibex.launch launches it. */
@RunWith(RobolectricTestRunner::class)
class JalvibexOkHttpTest {
    private val server = MockWebServer()
    private val endpoint = StubServer()
    private val seen = CopyOnWriteArrayList<String>()
    // A NONE-mode observer sees the events without raising the interception mode.
    private val observer = NetworkEventListener { e, _ -> seen.add(describe(e)) }
    private val fullMode = NetworkEventListener { _, _ -> }

    @Before
    fun launch() {
        server.start()
        Jalvibex.launch(RuntimeEnvironment.getApplication(), "test-token", hashMapOf<String, Any>("endpoint" to endpoint.url()))
        NetworkEventHub.getInstance().addListener(observer, NetworkInterceptionMode.NONE)
    }

    @After
    fun tearDown() {
        NetworkEventHub.getInstance().removeListener(observer)
        NetworkEventHub.getInstance().removeListener(fullMode)
        server.shutdown()
        endpoint.close()
    }

    @Test
    fun callsAreCapturedWithStatusAndBody() {
        NetworkEventHub.getInstance().addListener(fullMode, NetworkInterceptionMode.FULL)
        val client = JalvibexOkHttpInterceptor.addIfAbsent(OkHttpClient.Builder()).build()
        server.enqueue(MockResponse().setResponseCode(200).setHeader("Content-Type", "application/json").setBody("{\"a\":1}"))
        server.enqueue(MockResponse().setResponseCode(201).setHeader("Content-Type", "text/plain").setBody("made"))

        client.newCall(Request.Builder().url(server.url("/items")).build()).execute().use { assertEquals("{\"a\":1}", it.body()!!.string()) }
        val json = MediaType.parse("application/json")
        client.newCall(Request.Builder().url(server.url("/items")).post(RequestBody.create(json, "{\"name\":\"x\"}")).build()).execute().close()

        val url = server.url("/items").toString()
        assertEquals(
            listOf(
                "RequestStarted GET $url null null", "RequestCompleted GET $url 200 {\"a\":1}",
                "RequestStarted POST $url null {\"name\":\"x\"}", "RequestCompleted POST $url 201 made"
            ),
            seen.filter { it.contains("/items") }
        )
    }

    @Test
    fun modeNoneCapturesNothing() {
        // Stopping the coordinator drops the capture delegate; with only the NONE observer left the mode is NONE.
        JalvibexNetworkInterceptionCoordinator.getInstance().stop()
        assertEquals(NetworkInterceptionMode.NONE, JalvibexNetworkInterceptionCoordinator.getInstance().requiredInterceptionMode)
        val client = JalvibexOkHttpInterceptor.addIfAbsent(OkHttpClient.Builder()).build()
        server.enqueue(MockResponse().setBody("plain"))
        client.newCall(Request.Builder().url(server.url("/none")).build()).execute().close()
        assertTrue(seen.toString(), seen.none { it.contains("/none") })
    }

    private fun describe(e: NetworkEvent): String {
        val code = if (e.eventType == NetworkEvent.NetworkEventStage.RequestStarted) null else e.responseCode
        return "${e.eventType} ${e.method} ${e.url} $code ${e.body}"
    }
}
