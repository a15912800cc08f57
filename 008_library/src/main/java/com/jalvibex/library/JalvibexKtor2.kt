/*
 * Registers a network-capture extension for Ktor 2 clients and controls it through a shared static
 * setting. launch reads the capture options and stores a PluginConfig in
 * JalvibexKtor2Plugin.config, and stop sets it back to null. The send interceptor reads that
 * field, so requests are captured only while a config is set.
 */
package com.jalvibex.library

import com.jalvibex.library.capture.JalvibexCaptureCoordinator
import com.jalvibex.library.contracts.capture.consumers.NetworkEventConsumer
import com.jalvibex.library.contracts.extensions.Extension
import com.jalvibex.library.contracts.extensions.Ktor2Capture
import com.jalvibex.library.contracts.options.OptionsContainer
import com.jalvibex.library.ktor2.JalvibexKtor2Plugin
import com.jalvibex.library.ktor2.PluginConfig

class JalvibexKtor2 : Ktor2Capture {

    override fun getType(): Class<out Extension> {
        return Ktor2Capture::class.java
    }

    override fun launch(options: OptionsContainer) {
        // Capture is on by default, and turning it off leaves any existing config untouched.
        val isNetworkEnabled = options.getOption("com.jalvibex.option.capture.network", true) as Boolean
        if (!isNetworkEnabled) return

        // Without a NetworkEventConsumer implementation, launch returns before setting a config,
        // so requests pass through without being captured.
        val consumer = JalvibexCaptureCoordinator.getInstance()
            .getContractImplementation(NetworkEventConsumer::class.java)
                as NetworkEventConsumer? ?: return

        // The value is cast to Number so any numeric option type works; the default is 20480.
        val maxBodySize = (options.getOption(
            "com.jalvibex.option.capture.network.body-size-limit",
            20480
        ) as Number).toInt()

        val captureBodyWithoutType = options.getOption(
            "com.jalvibex.option.capture.network.body-without-type",
            false
        ) as Boolean

        JalvibexKtor2Plugin.config = PluginConfig(
            consumer = consumer,
            maxBodySize = maxBodySize,
            captureBodyWithoutType = captureBodyWithoutType
        )
    }

    override fun stop() {
        JalvibexKtor2Plugin.config = null
    }

    companion object {
        private val ID = JalvibexKtor2::class.java

        @JvmStatic
        fun registerKtor2Extension() {
            // The class is the registration key, so repeated calls register only one instance.
            if (!JalvibexExtensions.isExtensionRegistered(ID)) {
                JalvibexExtensions.registerExtension(JalvibexKtor2())
            }
        }
    }
}
