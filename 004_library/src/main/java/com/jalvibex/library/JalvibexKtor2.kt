/*
 * Connects the network interception coordinator to the Ktor 2 plugin. `launch` registers a
 * listener that sets or clears the plugin's shared config whenever the mode changes, and `stop`
 * removes that listener and clears the config.
 */
package com.jalvibex.library

import com.jalvibex.library.capture.JalvibexCaptureCoordinator
import com.jalvibex.library.contracts.capture.consumers.NetworkEventConsumer
import com.jalvibex.library.contracts.extensions.Extension
import com.jalvibex.library.contracts.extensions.Ktor2Capture
import com.jalvibex.library.contracts.network.InterceptionModeListener
import com.jalvibex.library.contracts.network.NetworkInterceptionMode
import com.jalvibex.library.contracts.options.OptionsContainer
import com.jalvibex.library.interception.network.JalvibexNetworkInterceptionCoordinator
import com.jalvibex.library.ktor2.JalvibexKtor2Plugin
import com.jalvibex.library.ktor2.PluginConfig

class JalvibexKtor2 : Ktor2Capture {

    private var modeListener: InterceptionModeListener? = null

    override fun launch(options: OptionsContainer) {
        // Removing the listener from an earlier launch stops repeated launches from stacking
        // listeners that all write the same config.
        val previous = modeListener
        if (previous != null) {
            JalvibexNetworkInterceptionCoordinator.getInstance().removeInterceptionModeListener(previous)
            modeListener = null
        }

        // Without a consumer there is nowhere to send events, so no new listener is registered.
        val consumer = JalvibexCaptureCoordinator.getInstance().getContractImplementation(NetworkEventConsumer::class.java) ?: return

        // These values are read once and captured by the listener, so option changes take effect
        // only on another launch.
        val maxBodySize = (options.getOption("com.jalvibex.option.capture.network.body-size-limit", 20480) as Number).toInt()
        val captureBodyWithoutType = options.getOption("com.jalvibex.option.capture.network.body-without-type", false) as Boolean

        val listener = InterceptionModeListener { mode ->
            if (mode == NetworkInterceptionMode.NONE) {
                JalvibexKtor2Plugin.deactivate()
            } else {
                // Only FULL turns on body capture; other non-NONE modes still log events but leave
                // the call unsaved.
                JalvibexKtor2Plugin.activate(
                    PluginConfig(
                        consumer = consumer,
                        maxBodySize = maxBodySize,
                        captureBodyWithoutType = captureBodyWithoutType,
                        captureBodies = (mode == NetworkInterceptionMode.FULL),
                    )
                )
            }
        }
        modeListener = listener
        JalvibexNetworkInterceptionCoordinator.getInstance().addInterceptionModeListener(listener)
    }

    override fun stop() {
        modeListener?.let {
            JalvibexNetworkInterceptionCoordinator.getInstance().removeInterceptionModeListener(it)
            modeListener = null
        }
        // This also clears a config left behind by a launch that removed its listener but then
        // returned early for lack of a consumer.
        JalvibexKtor2Plugin.deactivate()
    }

    override fun getType(): Class<out Extension?> = Ktor2Capture::class.java

    companion object {
        private val ID = JalvibexKtor2::class.java

        @JvmStatic
        fun registerKtor2Extension() {
            // The check keeps a second registration from adding another instance.
            if (!JalvibexExtensions.isExtensionRegistered(ID)) {
                JalvibexExtensions.registerExtension(JalvibexKtor2())
            }
        }
    }
}
