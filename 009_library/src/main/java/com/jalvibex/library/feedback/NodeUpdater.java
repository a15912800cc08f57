package com.jalvibex.library.feedback;

import androidx.compose.runtime.Composer;
import androidx.compose.runtime.CompositionLocalMap;
import androidx.compose.runtime.Updater;
import androidx.compose.ui.layout.MeasurePolicy;
import androidx.compose.ui.node.ComposeUiNode;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/*
 * Internal helper for applying composable node properties via Updater.
 */
public abstract class NodeUpdater {

    /**
     * Sets the measure policy and composition locals on the current node.
     *
     * @param companion      ComposeUiNode companion object.
     * @param composer       Composer for the measure policy.
     * @param measurePolicy  Resolved measure policy.
     * @param localsComposer Composer for the composition locals.
     * @param localMap       Composition local map.
     * @return Setter for the composite key hash.
     */
    public static Function2<ComposeUiNode, Integer, Unit> setNodeProperties(
            ComposeUiNode.Companion companion,
            Composer composer, MeasurePolicy measurePolicy,
            Composer localsComposer, CompositionLocalMap localMap) {
        // The measure policy is applied first, then the resolved composition locals. Each uses its
        // own composer argument.
        Updater.set_impl(composer, measurePolicy,
                companion.getSetMeasurePolicy());

        Updater.set_impl(localsComposer, localMap,
                companion.getSetResolvedCompositionLocals());
        // The composite key hash setter is returned rather than applied, so the caller must apply
        // it to the node.
        return companion.getSetCompositeKeyHash();
    }
}
