package com.jalvibex.library.serverapi.data;

/**
 * Outcome of a bundle upload to the storage endpoint.
 */
public enum LoadStatus {
    Completed,
    Failed
}
