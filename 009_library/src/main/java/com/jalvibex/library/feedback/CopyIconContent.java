package com.jalvibex.library.feedback;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.rounded.ContentCopyKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/*
 * Composable singleton that renders the rounded "Copy message text" icon.
 */
public final class CopyIconContent implements Function2<Composer, Integer, Unit> {

    /**
     * Singleton instance.
     */
    public static final CopyIconContent INSTANCE = new CopyIconContent();

    /**
     * Renders the rounded copy icon.
     *
     * @param composer Composer instance.
     * @param changed  Recomposition bitmask.
     * @return Always returns Unit.
     */
    @Override
    public Unit invoke(Composer composer, Integer changed) {
        // The icon is skipped when the change flags report nothing new and the composer allows
        // skipping.
        if ((changed & 0b1011) == 0b0010 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            // "Copy message text" is the content description that accessibility services read for
            // this icon. The default tint is used.
            IconKt.Icon_ww6aTOc(ContentCopyKt.getContentCopy(Icons.Rounded.INSTANCE),
                    "Copy message text",
                    null,
                    0L,
                    composer,
                    48,
                    12);
        }
        return Unit.INSTANCE;
    }
}
