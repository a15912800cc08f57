package com.jalvibex.library.ktor3

import com.jalvibex.library.Jalvibex
import com.jalvibex.library.JalvibexKtor3InitProvider
import com.jalvibex.stubs.StubServer
import com.jalvibex.library.contracts.exchange.NetworkEvent
import com.jalvibex.library.contracts.network.NetworkEventListener
import com.jalvibex.library.contracts.network.NetworkInterceptionMode
import com.jalvibex.library.interception.network.NetworkEventHub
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
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList

/** The init provider registers the extension (as the system creates it, before the app's launch); Jalvibex.launch launches it. */
@RunWith(RobolectricTestRunner::class)
class JalvibexKtor3Test {
    private val server = MockWebServer()
    private val endpoint = StubServer()
    private val seen = CopyOnWriteArrayList<String>()
    // FULL: bodies are captured; the listener copies what it needs, as events are recycled after it.
    private val listener = NetworkEventListener { e, _ -> seen.add(describe(e)) }

    @Before
    fun launch() {
        server.start()
        Robolectric.setupContentProvider(JalvibexKtor3InitProvider::class.java)
        Jalvibex.launch(RuntimeEnvironment.getApplication(), "test-token", hashMapOf<String, Any>("endpoint" to endpoint.url()))
        NetworkEventHub.getInstance().addListener(listener, NetworkInterceptionMode.FULL)
    }

    @After
    fun tearDown() {
        NetworkEventHub.getInstance().removeListener(listener)
        server.shutdown()
        endpoint.close()
    }

    @Test
    fun callsAreCapturedWithTheirBodies() = runBlocking {
        server.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody("{\"a\":1}"))
        server.enqueue(MockResponse().setResponseCode(201).setHeader("Content-Type", "text/plain").setBody("made"))
        val client = HttpClient(CIO) { install(JalvibexKtor3Plugin.plugin) }
        assertEquals("{\"a\":1}", client.get(server.url("/items").toString()).bodyAsText())
        client.post(server.url("/items").toString()) {
            contentType(ContentType.Application.Json)
            setBody("{\"name\":\"x\"}")
        }
        client.close()

        val url = server.url("/items").toString()
        assertEquals(
            listOf(
                "RequestStarted GET $url", "RequestCompleted GET $url 200 {\"a\":1}",
                "RequestStarted POST $url {\"name\":\"x\"}", "RequestCompleted POST $url 201 made"
            ),
            seen.filter { it.contains("/items") }
        )
    }

    private fun describe(e: NetworkEvent): String =
        if (e.eventType == NetworkEvent.NetworkEventStage.RequestStarted) "${e.eventType?.name} ${e.method} ${e.url}" + (e.body?.let { " $it" } ?: "")
        else "${e.eventType?.name} ${e.method} ${e.url} ${e.responseCode} ${e.body}"
}
