package com.jalvibex.library;

import java.util.List;

/**
 * Stores both references as given, without copying.
 */
public class EncryptedFileInfo {
    public final MaskMode payload;
    public final List entries;

    public EncryptedFileInfo(final MaskMode payload, final List entries) {
        this.payload = payload;
        this.entries = entries;
    }
}
