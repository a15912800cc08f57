/*
 * Static entry point that hands initialization, crypto provider selection and dead-end session id
 * queries straight to CryptoSessionHelper, keeping no state of its own.
 */
package com.jalvibex.library.shared.security.crypto;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.capture.providers.screen.CryptoSessionHelper;
import com.jalvibex.library.contracts.common.CryptoProvider;

public final class JalvibexCrypto {

    public static void initialize() {
        CryptoSessionHelper.initialize();
    }

    /**
     * A null provider is passed on as is, and CryptoSessionHelper decides what it means.
     */
    public static void setCryptoProvider(@Nullable CryptoProvider provider) {
        CryptoSessionHelper.setCryptoProvider(provider);
    }

    @NonNull
    public static String getDeadEndSessionId() {
        return CryptoSessionHelper.getDeadEndSessionId();
    }

    public static boolean isDeadEndSession(@Nullable String sessionId) {
        return CryptoSessionHelper.isDeadEndSession(sessionId);
    }

}
