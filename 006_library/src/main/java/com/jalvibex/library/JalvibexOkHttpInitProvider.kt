package com.jalvibex.library

/**
 * Init provider that registers the [JalvibexOkHttp] extension when it is created.
 */
class JalvibexOkHttpInitProvider : JalvibexExtensionInitProviderBase() {

    override fun onExtensionCreate(): Boolean {
        // Registration is idempotent, so repeated creation is harmless.
        JalvibexOkHttp.registerOkHttpExtension()
        return false
    }
}
