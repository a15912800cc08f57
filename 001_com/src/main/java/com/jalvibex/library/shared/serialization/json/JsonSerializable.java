package com.jalvibex.library.shared.serialization.json;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

/**
 * For types that write themselves to a JsonSerializer.
 */
@Keep
public interface JsonSerializable {
    void serialize(@NonNull JsonSerializer serializer);
}
