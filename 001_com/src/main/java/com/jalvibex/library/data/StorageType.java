package com.jalvibex.library.data;

/**
 * Where report data is stored: the app's internal storage or external storage.
 */
public enum StorageType {
    Internal,
    External
}
