/*
 * Public entry point that starts the Compose extension by calling ComposeInstaller.install, which
 * ignores repeat calls.
 */
package com.jalvibex.library

import androidx.compose.runtime.internal.StabilityInferred
import com.jalvibex.library.compose.ComposeInstaller
import kotlin.jvm.JvmStatic

@StabilityInferred(parameters = 1)
object JalvibexCompose {
    @JvmStatic
    fun registerComposeExtension() {
        ComposeInstaller.install()
    }
}
