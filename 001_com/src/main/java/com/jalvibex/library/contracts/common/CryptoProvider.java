package com.jalvibex.library.contracts.common;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

import java.security.Key;

/**
 * Supplies the keys that encrypt the SDK's files on disk.
 */
@Keep
public interface CryptoProvider {
    /**
     * @return the key stored under alias, or null when there is none
     */
    @Nullable
    Key getKey(@Nullable String alias);
}
