package com.jalvibex.library;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.jalvibex.library.capture.JalvibexCaptureDataEntryBase;
import com.jalvibex.library.capture.JalvibexCaptureDataProviderBase;
import com.jalvibex.library.contracts.capture.JalvibexCaptureDataEntryRegistry;
import com.jalvibex.library.contracts.capture.JalvibexCaptureDataProviderInit;

/**
 * A built-in capture slot of JalvibexCaptureCoordinator. No consumer, contract or tracker in the
 * tree names what this slot captured, so it registers no entry type and adds no entries.
 */
@Keep
public final class EleventhBuiltInProvider extends JalvibexCaptureDataProviderBase<JalvibexCaptureDataEntryBase> {

    public EleventhBuiltInProvider(@NonNull JalvibexCaptureDataProviderInit componentInit) {
        super(componentInit);
    }

    public static void registerEntries(@NonNull JalvibexCaptureDataEntryRegistry registry) {
    }
}
