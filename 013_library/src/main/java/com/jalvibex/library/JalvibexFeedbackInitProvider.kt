package com.jalvibex.library

import androidx.compose.runtime.internal.StabilityInferred

/**
 * Registers the Feedback extension when the provider is created.
 */
@StabilityInferred(parameters = 1)
class JalvibexFeedbackInitProvider : JalvibexExtensionInitProviderBase() {

    override fun onExtensionCreate(): Boolean {
        // Runs at provider creation; an already registered extension is skipped.
        JalvibexFeedback.registerFeedbackExtension()
        return false
    }
}
