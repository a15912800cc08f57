package com.jalvibex.library.feedback;

import androidx.compose.material3.ButtonKt;
import androidx.compose.runtime.Composer;
import androidx.compose.runtime.MutableState;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

/**
 * Composable content for the submit feedback button.
 */
public final class SubmitButtonContent implements Function2<Composer, Integer, Unit> {

    public final Function2<String, String, Unit> onSubmit;
    public final MutableState<String> titleState;
    public final MutableState<String> bodyState;

    /**
     * Creates SubmitButtonContent with lambda context.
     *
     * @param onSubmit   Callback invoked with (title, body).
     * @param titleState MutableState for title text.
     * @param bodyState  MutableState for body text.
     */
    public SubmitButtonContent(Function2<String, String, Unit> onSubmit,
                               MutableState<String> titleState,
                               MutableState<String> bodyState) {
        this.onSubmit = onSubmit;
        this.titleState = titleState;
        this.bodyState = bodyState;
    }

    /**
     * Composable body for the submit button.
     *
     * @param composer Composer instance.
     * @param flags    Recomposition flags bitmask.
     */
    public final void content(Composer composer, int flags) {
        // The body is skipped when the change flags report nothing new and the composer allows
        // skipping.
        if ((flags & 0b1011) == 0b0010 && composer.getSkipping()) {
            composer.skipToGroupEnd();
        } else {
            Function2<String, String, Unit> onSubmit = this.onSubmit;
            MutableState<String> titleState = this.titleState;
            MutableState<String> bodyState = this.bodyState;

            // Must stay paired with endReplaceGroup below, with no early return between them.
            composer.startReplaceGroup(-146695848);

            // The click lambda is rebuilt only when onSubmit changes. Changes to the title or body
            // state do not rebuild it, because the text is read from the states at click time.
            boolean changed = composer.changed(onSubmit);
            Object update = composer.rememberedValue();
            if (changed || update == Composer.Companion.getEmpty()) {
                update = (Function0<Unit>) () -> submit(onSubmit, titleState, bodyState);
                composer.updateRememberedValue(update);
            }
            Function0 functionRef = (Function0) update;
            composer.endReplaceGroup();

            // The button is enabled only when both title and body contain a non-whitespace
            // character. The label comes from FeedbackComposables.toolbarTitleContent.
            ButtonKt.TextButton(functionRef,
                    null,
                    !StringsKt.isBlank(this.titleState.getValue()) &&
                            !StringsKt.isBlank(this.bodyState.getValue()),
                    null,
                    null,
                    null,
                    null,
                    null,
                    null,
                    FeedbackComposables.toolbarTitleContent,
                    composer,
                    805306368,
                    506);
        }
    }

    @Override
    public Unit invoke(Composer composer, Integer flags) {
        content(composer, flags);
        return Unit.INSTANCE;
    }

    /**
     * Handles submit button click and invokes callback with current input text.
     *
     * @param onSubmit   Callback with (title, body).
     * @param titleState Current title MutableState.
     * @param bodyState  Current body MutableState.
     * @return Always returns Unit.
     */
    public static Unit submit(Function2<String, String, Unit> onSubmit,
                              MutableState<String> titleState,
                              MutableState<String> bodyState) {
        // Both values are trimmed before the callback, so "  hi " is sent as "hi". Blank input
        // cannot reach this point while the button is disabled.
        String title = StringsKt.trim(titleState.getValue()).toString();
        String body = StringsKt.trim(bodyState.getValue()).toString();

        onSubmit.invoke(title, body);
        return Unit.INSTANCE;
    }
}
