/*
 * Provides the Cronet capture extension: while launched, it listens for network interception mode
 * changes and publishes a shared, volatile config that CronetEngineWrapper reads whenever a
 * request builder is created. Mode NONE clears the config, FULL builds one with body capture on,
 * and any other mode builds one with body capture off. stop unregisters the listener and clears
 * the config, so wrapped engines fall back to plain delegate builders. The instrument helper wraps
 * an engine at most once.
 */
package com.jalvibex.library

import com.jalvibex.library.capture.JalvibexCaptureCoordinator
import com.jalvibex.library.contracts.capture.consumers.NetworkEventConsumer
import com.jalvibex.library.contracts.extensions.CronetCapture
import com.jalvibex.library.contracts.extensions.Extension
import com.jalvibex.library.contracts.network.InterceptionModeListener
import com.jalvibex.library.contracts.network.NetworkInterceptionMode
import com.jalvibex.library.contracts.options.OptionsContainer
import com.jalvibex.library.cronet.CronetEngineWrapper
import com.jalvibex.library.cronet.CronetInterceptorConfig
import com.jalvibex.library.interception.network.JalvibexNetworkInterceptionCoordinator
import org.chromium.net.CronetEngine

/**
 * Implementation of [CronetCapture] extension.
 */
class JalvibexCronet : CronetCapture {

    companion object {
        private val ID = JalvibexCronet::class.java

        /**
         * Volatile so that a config swapped in by the mode listener is seen by
         * newUrlRequestBuilder on other threads; each change replaces the whole immutable object
         * rather than mutating fields.
         */
        @Volatile
        @JvmStatic
        internal var config: CronetInterceptorConfig? = null
            private set

        @JvmStatic
        fun registerCronetExtension() {
            // Skips registration when an extension with this class id already exists, so repeated
            // calls do not add a second instance.
            if (!JalvibexExtensions.isExtensionRegistered(ID)) {
                JalvibexExtensions.registerExtension(JalvibexCronet())
            }
        }

        @JvmStatic
        fun instrument(engine: CronetEngine): CronetEngine {
            // Returning an existing wrapper unchanged prevents double wrapping, so
            // instrument(instrument(e)) does not instrument callbacks twice.
            return if (engine is CronetEngineWrapper) engine else CronetEngineWrapper(engine)
        }
    }

    private var modeListener: InterceptionModeListener? = null

    override fun getType(): Class<out Extension> = CronetCapture::class.java

    override fun launch(options: OptionsContainer) {
        // Removes a listener left by an earlier launch so a relaunch does not keep two listeners
        // writing config.
        modeListener?.let {
            JalvibexNetworkInterceptionCoordinator.getInstance().removeInterceptionModeListener(it)
            modeListener = null
        }

        // Without a NetworkEventConsumer, launch returns with no listener registered and leaves
        // config as it was.
        val consumer = JalvibexCaptureCoordinator.getInstance()
            .getContractImplementation(NetworkEventConsumer::class.java)
            ?: return

        // Limits are read once here and captured by the listener, so changed options take effect
        // only after another launch; the body limit defaults to 20480.
        val maxBodySize = (options.getOption<Any>("com.jalvibex.option.capture.network.body-size-limit", 20480) as Number).toInt()
        val captureBodyWithoutType = options.getOption<Any>("com.jalvibex.option.capture.network.body-without-type", false) as Boolean

        // Example: FULL gives a config with captureBodies true, while a mode other than NONE or
        // FULL gives the same consumer and limits with captureBodies false.
        val listener = InterceptionModeListener { mode ->
            config = when (mode) {
                NetworkInterceptionMode.NONE -> null
                NetworkInterceptionMode.FULL -> CronetInterceptorConfig(
                    consumer,
                    maxBodySize,
                    captureBodyWithoutType,
                    true
                )
                else -> CronetInterceptorConfig(
                    consumer,
                    maxBodySize,
                    captureBodyWithoutType,
                    false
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
        config = null
    }
}
