/*
 * Links the network interception mode to the OkHttp interceptor's shared static config. launch
 * first drops any listener from an earlier launch, then looks up a NetworkEventConsumer and reads
 * the body options. It registers a listener that activates or deactivates the interceptor whenever
 * the mode changes. stop unregisters that listener and deactivates. The companion registers one
 * instance with JalvibexExtensions, and only if nothing is registered under the OkHttpCapture type
 * yet.
 */
package com.jalvibex.library

import com.jalvibex.library.capture.JalvibexCaptureCoordinator
import com.jalvibex.library.contracts.capture.consumers.NetworkEventConsumer
import com.jalvibex.library.contracts.extensions.Extension
import com.jalvibex.library.contracts.extensions.OkHttpCapture
import com.jalvibex.library.contracts.network.InterceptionModeListener
import com.jalvibex.library.contracts.network.NetworkInterceptionMode
import com.jalvibex.library.contracts.options.OptionsContainer
import com.jalvibex.library.interception.network.JalvibexNetworkInterceptionCoordinator
import com.jalvibex.library.okhttp.JalvibexOkHttpInterceptor
import com.jalvibex.library.okhttp.InterceptorConfig

class JalvibexOkHttp : OkHttpCapture {

    override fun getType(): Class<out Extension> = OkHttpCapture::class.java
    private var modeListener: InterceptionModeListener? = null

    override fun launch(options: OptionsContainer) {
        // Removing the previous listener first means calling launch twice leaves only one
        // listener, so the interceptor is not switched twice per mode change.
        val old = modeListener
        if (old != null) {
            JalvibexNetworkInterceptionCoordinator.getInstance().removeInterceptionModeListener(old)
            modeListener = null
        }
        val consumer = JalvibexCaptureCoordinator.getInstance()
            .getContractImplementation(NetworkEventConsumer::class.java) ?: return
        // The cast to Number accepts an Int or Long option value. The default cap is 20480 bytes.
        val maxBodySize = (options.getOption("com.jalvibex.option.capture.network.body-size-limit", 20480) as Number).toInt()
        val captureBodyWithoutType = options.getOption("com.jalvibex.option.capture.network.body-without-type", false) as Boolean
        val listener = InterceptionModeListener { mode ->
            when (mode) {
                NetworkInterceptionMode.NONE -> JalvibexOkHttpInterceptor.deactivate()
                else -> {
                    // FULL captures bodies. Any other mode except NONE still reports URLs and
                    // headers, but marks bodies absent.
                    val captureBodies = (mode == NetworkInterceptionMode.FULL)
                    JalvibexOkHttpInterceptor.activate(
                        InterceptorConfig(consumer, maxBodySize, captureBodyWithoutType, captureBodies)
                    )
                }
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
        // Deactivates even when no listener was registered, so stop clears the config left by any
        // earlier activation.
        JalvibexOkHttpInterceptor.deactivate()
    }

    companion object {

        private val ID = OkHttpCapture::class.java

        @JvmStatic
        fun registerOkHttpExtension() {
            if (!JalvibexExtensions.isExtensionRegistered(ID)) {
                JalvibexExtensions.registerExtension(JalvibexOkHttp())
            }
        }
    }
}
