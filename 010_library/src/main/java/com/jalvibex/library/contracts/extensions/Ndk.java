package com.jalvibex.library.contracts.extensions;

/**
 * Marker type. JalvibexNdk returns it as its extension ID.
 */
public interface Ndk extends Extension {
}
