/*
 * Registers the Ktor 3 capture extension when this provider is created.
 */
package com.jalvibex.library

class JalvibexKtor3InitProvider : JalvibexExtensionInitProviderBase() {
    override fun onExtensionCreate(): Boolean {
        JalvibexKtor3.registerKtor3Extension()
        return false
    }
}
