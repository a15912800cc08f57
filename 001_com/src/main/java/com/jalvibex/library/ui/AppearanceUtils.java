package com.jalvibex.library.ui;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.data.JalvibexAppearance;

/**
 * Applies the appearance set through the public API to report and feedback views. A key such as
 * "Report::TextColor" names the appearance field "ReportTextColor"; an unset value leaves the view
 * as it is.
 */
public final class AppearanceUtils {

    private AppearanceUtils() {
    }

    @Nullable
    public static Integer getAppearanceColor(@NonNull String key) {
        final Object value = getAppearanceValue(key);
        return value instanceof Integer ? (Integer) value : null;
    }

    @Nullable
    public static String getAppearanceString(@NonNull String key) {
        final Object value = getAppearanceValue(key);
        return value instanceof String && !((String) value).isEmpty() ? (String) value : null;
    }

    public static void applyHint(@Nullable TextView view, @NonNull String key) {
        final String hint = getAppearanceString(key);
        if (view != null && hint != null) {
            view.setHint(hint);
        }
    }

    public static void applyTextColor(@Nullable TextView view, @NonNull String key) {
        final Integer color = getAppearanceColor(key);
        if (view != null && color != null) {
            view.setTextColor(color);
        }
    }

    public static void applyTextColor(@Nullable TextView view, @NonNull String key, int defaultColor) {
        final Integer color = getAppearanceColor(key);
        if (view != null) {
            view.setTextColor(color != null ? color : defaultColor);
        }
    }

    public static void applyBackgroundColor(@Nullable View view, @NonNull String key) {
        final Integer color = getAppearanceColor(key);
        if (view != null && color != null) {
            view.setBackgroundColor(color);
        }
    }

    /**
     * With a clicked colour set, the view shows it while pressed and the normal colour (or none)
     * otherwise.
     */
    public static void applyClickedBackgroundColor(@Nullable View view, @NonNull String clickedKey, @NonNull String normalKey) {
        final Integer clicked = getAppearanceColor(clickedKey);
        final Integer normal = getAppearanceColor(normalKey);
        if (view != null && clicked != null) {
            final StateListDrawable states = new StateListDrawable();
            states.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(clicked));
            states.addState(new int[] {android.R.attr.state_enabled}, new ColorDrawable(normal != null ? normal : Color.TRANSPARENT));
            view.setBackground(states);
        }
    }

    public static void applyHintColor(@Nullable TextView view, @NonNull String key) {
        final Integer color = getAppearanceColor(key);
        if (view != null && color != null) {
            view.setHintTextColor(color);
        }
    }

    @Nullable
    private static Object getAppearanceValue(@NonNull String key) {
        try {
            final JalvibexAppearance appearance = JalvibexCore.getInstance().getAppearance();
            if (appearance == null) {
                return null;
            }
            return JalvibexAppearance.class.getField(key.replace("::", "")).get(appearance);
        } catch (Exception | LinkageError ex) {
            return null;
        }
    }
}
