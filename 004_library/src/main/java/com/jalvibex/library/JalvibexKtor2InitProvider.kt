/*
 * Registers the Ktor 2 extension during provider startup.
 */
package com.jalvibex.library

class JalvibexKtor2InitProvider : JalvibexExtensionInitProviderBase() {
    override fun onExtensionCreate(): Boolean {
        JalvibexKtor2.registerKtor2Extension()
        return false
    }
}
