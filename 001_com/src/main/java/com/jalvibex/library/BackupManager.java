package com.jalvibex.library;

import com.jalvibex.library.resourcestore.JalvibexPreferences;

/**
 * Restores the capture store from a backup at launch (JalvibexInternal.prepareToRestart) and
 * clears the pending restore once capture runs again. No part of the SDK in this tree writes such a
 * backup, so there is never one to restore: restoreFromBackup returns false and nothing is pending.
 */
final class BackupManager {
    private BackupManager() {
    }

    static boolean restoreFromBackup(JalvibexCore core) {
        return false;
    }

    static void clearBackup(JalvibexCore core) {
    }

    static boolean hasPendingRestore(JalvibexPreferences store) {
        return false;
    }

    static void clearPendingRestore(JalvibexCore core) {
    }
}
