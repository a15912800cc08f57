package com.jalvibex.library.feedback;

import androidx.compose.material3.TextKt;
import androidx.compose.runtime.Composer;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/*
 * Composable lambda that renders the dialog title for the link insert/edit dialog.
 */
public final class LinkDialogTitle implements Function2<Composer, Integer, Unit> {

    public final boolean editing;

    /**
     * Creates LinkDialogTitle for insert or edit mode.
     *
     * @param editing True if editing an existing link.
     */
    public LinkDialogTitle(boolean editing) {
        this.editing = editing;
    }

    /**
     * Renders the dialog title text composable.
     *
     * @param composer Composer instance.
     * @param integer  Recomposition flags.
     * @return Always returns Unit.
     */
    @Override
    public Unit invoke(Composer composer, Integer integer) {
        String text;
        // The title is skipped when the change flags report nothing new and the composer allows
        // skipping.
        if ((integer & 0b1011) == 0b0010 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            // Fixed English strings. The editing flag is set at construction, so the same instance
            // always shows the same title.
            text = editing ? "Edit link" : "Insert link";
            // Only the text is supplied. Every other Text parameter keeps its default.
            TextKt.Text__4IGK_g(
                    text,
                    null,
                    0L,
                    0L,
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    0,
                    false,
                    0,
                    0,
                    null,
                    null,
                    composer,
                    0,
                    0,
                    131070);
        }
        return Unit.INSTANCE;
    }
}
