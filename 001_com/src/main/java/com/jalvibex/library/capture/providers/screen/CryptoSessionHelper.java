package com.jalvibex.library.capture.providers.screen;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.jalvibex.library.capture.JalvibexCaptureDataEntryBase;
import com.jalvibex.library.capture.JalvibexCaptureDataProviderBase;
import com.jalvibex.library.contracts.capture.JalvibexCaptureDataEntryRegistry;
import com.jalvibex.library.contracts.capture.JalvibexCaptureDataProviderInit;

/**
 * The first built-in capture slot of JalvibexCaptureCoordinator (screen providers package). No
 * consumer, contract or tracker in the tree names what it captured, so it registers no entry type
 * and adds no entries. The session-cipher statics that shared.security.crypto calls on this name
 * are not here.
 */
@Keep
public final class CryptoSessionHelper extends JalvibexCaptureDataProviderBase<JalvibexCaptureDataEntryBase> {

    public CryptoSessionHelper(@NonNull JalvibexCaptureDataProviderInit componentInit) {
        super(componentInit);
    }

    public static void registerEntries(@NonNull JalvibexCaptureDataEntryRegistry registry) {
    }
}
