package com.jalvibex.library.ui;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.ActionDialog;
import com.jalvibex.library.TimingHooks;
import com.jalvibex.library.contracts.common.Callback1;

/**
 * Two-button confirmation of the report screens; the callback hears which button closed it.
 */
public final class ConfirmationDialog extends ActionDialog {

    public enum ButtonType {
        Positive,
        Negative;

        public boolean isPositive() {
            return this == Positive;
        }
    }

    public ConfirmationDialog(@NonNull Context context) {
        super(context);
    }

    public void setTitle(@Nullable String title) {
        setTitleText(title);
    }

    public void setAcceptText(@NonNull String text) {
        setPositiveText(text);
    }

    public void setDeclineText(@NonNull String text) {
        setNegativeText(text);
    }

    public void setResultCallback(@Nullable Callback1<ButtonType> callback) {
        setCallback(callback == null ? null : new TimingHooks() {
            @Override
            public void begin() {
                callback.run(ButtonType.Negative);
            }

            @Override
            public void end() {
                callback.run(ButtonType.Positive);
            }
        });
    }
}
