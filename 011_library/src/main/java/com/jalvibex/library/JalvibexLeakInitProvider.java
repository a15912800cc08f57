package com.jalvibex.library;

/**
 * Registers the Leak extension when the provider is created.
 */
public final class JalvibexLeakInitProvider extends JalvibexExtensionInitProviderBase {

    @Override
    protected boolean onExtensionCreate() {
        // Repeated calls are harmless because registerLeakExtension skips the steps that are
        // already done.
        JalvibexLeak.registerLeakExtension();
        return false;
    }
}
