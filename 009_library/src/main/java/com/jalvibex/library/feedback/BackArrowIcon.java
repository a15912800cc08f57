package com.jalvibex.library.feedback;

import androidx.compose.material.icons.Icons;
import androidx.compose.material.icons.automirrored.filled.ArrowBackKt;
import androidx.compose.material3.IconKt;
import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/*
 * Composable lambda that renders the auto-mirrored back arrow icon in feedback top bar.
 */
public final class BackArrowIcon implements Function2<Composer, Integer, Unit> {

    public final FeedbackColors colors;

    /**
     * Creates BackArrowIcon with given color scheme.
     *
     * @param colors FeedbackColors instance for icon tint.
     */
    public BackArrowIcon(FeedbackColors colors) {
        this.colors = colors;
    }

    /**
     * Renders the back arrow icon composable.
     *
     * @param composer Composer instance.
     * @param integer  Recomposition bitmask.
     */
    @Override
    public Unit invoke(Composer composer, Integer integer) {
        // The icon is skipped when the change flags report nothing new and the composer allows
        // skipping.
        if ((integer & 0b1011) == 0b0010 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            // The null content description marks the icon as decorative. The tint uses
            // actionBarText so the arrow matches the top bar text.
            IconKt.Icon_ww6aTOc(
                    ArrowBackKt.getArrowBack(Icons.AutoMirrored.Filled.INSTANCE),
                    null,
                    null,
                    colors.actionBarText,
                    composer,
                    48,
                    4);
        }
        return Unit.INSTANCE;
    }
}
