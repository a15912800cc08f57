package com.jalvibex.library.okhttp

import android.os.Looper
import com.jalvibex.library.Jalvibex
import com.jalvibex.library.JalvibexOkHttpInitProvider
import com.jalvibex.library.contracts.network.NetworkEventListener
import com.jalvibex.library.contracts.network.NetworkInterceptionMode
import com.jalvibex.library.interception.network.JalvibexNetworkInterceptionCoordinator
import com.jalvibex.library.interception.network.NetworkEventHub
import com.jalvibex.stubs.StubServer
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowStatFs
import java.util.concurrent.CopyOnWriteArrayList

/** The init provider registers the extension (as the system creates it, before the app's launch); Jalvibex.launch launches it. */
@RunWith(RobolectricTestRunner::class)
class JalvibexOkHttpTest {
    private val server = MockWebServer()
    private val endpoint = StubServer()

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
        Jalvibex.stop()
        server.shutdown()
        endpoint.close()
    }

    private fun launch(vararg extra: Pair<String, Any>) {
        Jalvibex.launch(RuntimeEnvironment.getApplication(), "test-token", hashMapOf<String, Any>("endpoint" to endpoint.url(), *extra))
        idle(1000)
    }

    @Test
    fun callsAreHandedToTheCoreWithStatusAndBody() {
        launch()
        // The built-in network capture is the coordinator's delegate; it asks for FULL.
        assertEquals(NetworkInterceptionMode.FULL, JalvibexNetworkInterceptionCoordinator.getInstance().requiredInterceptionMode)
        // The built-in capture records each event in the session, through the app's network event filter.
        val seen = CopyOnWriteArrayList<String>()
        Jalvibex.setNetworkEventFilter { e, listener -> seen.add("${e.type} ${e.method} ${e.url} ${e.status} ${e.body}"); listener.onEvent(e) }
        val client = JalvibexOkHttpInterceptor.addIfAbsent(OkHttpClient.Builder()).build()
        server.enqueue(MockResponse().setHeader("Content-Type", "application/json").setBody("{\"a\":1}"))
        server.enqueue(MockResponse().setResponseCode(201).setHeader("Content-Type", "text/plain").setBody("made"))
        client.newCall(Request.Builder().url(server.url("/items")).build()).execute().use { assertEquals("{\"a\":1}", it.body()!!.string()) }
        val json = MediaType.parse("application/json")
        client.newCall(Request.Builder().url(server.url("/items")).post(RequestBody.create(json, "{\"name\":\"x\"}")).build()).execute().close()
        Jalvibex.setNetworkEventFilter(null)

        val url = server.url("/items")
        assertEquals(
            listOf(
                "before GET $url 0 null", "complete GET $url 200 {\"a\":1}",
                "before POST $url 0 {\"name\":\"x\"}", "complete POST $url 201 made"
            ),
            seen
        )
    }

    @Test
    fun modeNoneCapturesNothing() {
        // Without the built-in network capture and the performance spans nothing asks for network events.
        launch("com.jalvibex.option.capture.network" to false, "com.jalvibex.option.performance.enabled" to false)
        assertEquals(NetworkInterceptionMode.NONE, JalvibexNetworkInterceptionCoordinator.getInstance().requiredInterceptionMode)
        val seen = CopyOnWriteArrayList<String?>()
        val observer = NetworkEventListener { e, _ -> seen.add(e.url) }
        NetworkEventHub.getInstance().addListener(observer, NetworkInterceptionMode.NONE)
        val client = JalvibexOkHttpInterceptor.addIfAbsent(OkHttpClient.Builder()).build()
        server.enqueue(MockResponse().setBody("plain"))
        client.newCall(Request.Builder().url(server.url("/none")).build()).execute().close()
        NetworkEventHub.getInstance().removeListener(observer)
        assertEquals(emptyList<String?>(), seen)
    }

    private fun idle(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
