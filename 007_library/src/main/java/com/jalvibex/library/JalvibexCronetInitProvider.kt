/*
 * Registers the Cronet capture extension from the base provider's create hook.
 */
package com.jalvibex.library

internal class JalvibexCronetInitProvider : JalvibexExtensionInitProviderBase() {

    override fun onExtensionCreate(): Boolean {
        JalvibexCronet.registerCronetExtension()
        return false
    }
}
