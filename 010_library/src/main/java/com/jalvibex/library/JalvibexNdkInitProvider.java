/*
 * Registers the NDK extension and its options when the base provider calls onExtensionCreate.
 */
package com.jalvibex.library;

public final class JalvibexNdkInitProvider extends JalvibexExtensionInitProviderBase {
    @Override
    protected boolean onExtensionCreate() {
        JalvibexNdk.registerNdkExtension();
        return false;
    }
}
