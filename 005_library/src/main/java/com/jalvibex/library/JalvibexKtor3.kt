/*
 * Registers a Ktor 3 capture extension and keeps the shared plugin configuration in step with the
 * network interception mode. `launch` reads the body options, then installs a mode listener that
 * writes `JalvibexKtor3Plugin.config` on each mode change. `stop` removes that listener and clears
 * the config, which turns request capture off. The listener held in `modeListener` is the only
 * link between this instance and the coordinator, so it must be removed before a new one is added.
 */
package com.jalvibex.library

import com.jalvibex.library.capture.JalvibexCaptureCoordinator
import com.jalvibex.library.contracts.capture.consumers.NetworkEventConsumer
import com.jalvibex.library.contracts.extensions.Extension
import com.jalvibex.library.contracts.extensions.Ktor3Capture
import com.jalvibex.library.contracts.network.InterceptionModeListener
import com.jalvibex.library.contracts.network.NetworkInterceptionMode
import com.jalvibex.library.contracts.options.OptionsContainer
import com.jalvibex.library.interception.network.JalvibexNetworkInterceptionCoordinator
import com.jalvibex.library.ktor3.JalvibexKtor3Plugin
import com.jalvibex.library.ktor3.PluginConfig

/**
 * Ktor 3.x HTTP interception capture implementation for Android.
 *
 * Activates or deactivates the plugin whenever the network interception mode changes.
 */
class JalvibexKtor3 : Ktor3Capture {

    companion object {
        private val ID = JalvibexKtor3::class.java

        @JvmStatic
        fun registerKtor3Extension() {
            // The class object is the registration key, so calling this more than once still
            // registers a single instance.
            if (!JalvibexExtensions.isExtensionRegistered(ID)) {
                JalvibexExtensions.registerExtension(JalvibexKtor3())
            }
        }
    }

    private var modeListener: InterceptionModeListener? = null

    override fun getType(): Class<out Extension> = Ktor3Capture::class.java

    override fun launch(options: OptionsContainer) {
        // Drop the listener from an earlier launch first, so a repeated launch never leaves two
        // listeners writing `JalvibexKtor3Plugin.config`.
        modeListener?.let {
            JalvibexNetworkInterceptionCoordinator.getInstance().removeInterceptionModeListener(it)
            modeListener = null
        }

        val coordinator = JalvibexCaptureCoordinator.getInstance()
        // Without a network event consumer there is nowhere to send events, so launch ends here
        // without registering a listener.
        val consumer = coordinator.getContractImplementation(NetworkEventConsumer::class.java) ?: return
        val bodyLimit = (options.getOption(
            "com.jalvibex.option.capture.network.body-size-limit",
            20480
        ) as Number).toInt()
        val captureWithoutType = options.getOption(
            "com.jalvibex.option.capture.network.body-without-type",
            false
        ) as Boolean

        // NONE clears the config so the plugin passes requests straight through; any other mode
        // builds a config, and only FULL turns on body capture.
        val listener = InterceptionModeListener { newMode ->
            if (newMode == NetworkInterceptionMode.NONE) {
                JalvibexKtor3Plugin.config = null
            } else {
                JalvibexKtor3Plugin.config = PluginConfig(
                    consumer = consumer,
                    maxBodySize = bodyLimit,
                    captureBodyWithoutType = captureWithoutType,
                    captureBodies = newMode == NetworkInterceptionMode.FULL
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
        // Cleared even when no listener was registered, so capture stops after any stop call.
        JalvibexKtor3Plugin.config = null
    }
}
