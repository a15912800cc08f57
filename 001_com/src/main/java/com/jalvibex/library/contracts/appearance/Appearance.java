/*
 * Contract for named appearance values, ARGB colors and strings, each set and read by name; toMap
 * gathers them into one map.
 */
package com.jalvibex.library.contracts.appearance;

import androidx.annotation.ColorInt;
import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

@Keep
public interface Appearance {
    /**
     * Returns an Appearance, so setColor and setString calls can be chained.
     */
    @NonNull
    Appearance setColor(@NonNull String name, @Nullable @ColorInt Integer colorArgb);


    @Nullable
    @ColorInt
    Integer getColor(@NonNull String name);

    @NonNull
    Appearance setString(@NonNull String name, @Nullable String value);


    @Nullable
    String getString(@NonNull String name);


    @Nullable
    Map<String, Object> toMap();
}
