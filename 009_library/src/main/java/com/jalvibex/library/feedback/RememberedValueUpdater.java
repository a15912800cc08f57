package com.jalvibex.library.feedback;

import androidx.compose.runtime.Composer;

import kotlin.jvm.functions.Function2;

/*
 * Internal helper for updating a remembered value and applying a value to the current node.
 */
public abstract class RememberedValueUpdater {

    /**
     * Updates composer remembered value and applies a value to the current node.
     *
     * @param value        New remembered value.
     * @param composer     Composer instance.
     * @param appliedValue Value passed to the update block.
     * @param block        Node update block.
     */
    public static void updateRememberedAndApply(int value, Composer composer,
                                                int appliedValue, Function2 block) {
        // The value is stored in the composer's remembered slot before the block runs on the
        // current node with appliedValue.
        composer.updateRememberedValue(value);
        // The block receives appliedValue, which may differ from the value remembered above.
        composer.apply(appliedValue, block);
    }
}
