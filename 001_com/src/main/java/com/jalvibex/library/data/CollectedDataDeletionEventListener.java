package com.jalvibex.library.data;

import androidx.annotation.Keep;

/**
 * Told whether Jalvibex.deleteCollectedDataOnDevice removed the stored data.
 */
@Keep
public interface CollectedDataDeletionEventListener {
    void onDataDeleted(boolean deleted);
}
