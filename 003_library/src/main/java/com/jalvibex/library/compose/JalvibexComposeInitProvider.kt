/*
 * Installs the Compose extension from the provider base's onExtensionCreate hook, then returns
 * false.
 */
package com.jalvibex.library.compose

import androidx.compose.runtime.internal.StabilityInferred
import com.jalvibex.library.JalvibexExtensionInitProviderBase

@StabilityInferred(parameters = 1)
class JalvibexComposeInitProvider : JalvibexExtensionInitProviderBase() {
    override fun onExtensionCreate(): Boolean {
        ComposeInstaller.install()
        return false
    }
}
