/*
 * Rebuilds the path <data root>/feedback/embeds on every read, so it follows the current root; the
 * !! throws if concat returns null.
 */
package com.jalvibex.library.feedback

import com.jalvibex.library.shared.storage.JalvibexFileStorageInfo
import com.jalvibex.library.shared.util.FilenameUtils

internal val embedsDirectory: String
    get() {
        val feedbackFolder = FilenameUtils.concat(
            JalvibexFileStorageInfo.getInstance().rootDataFolderPath,
            "feedback"
        )
        return FilenameUtils.concat(feedbackFolder, "embeds")!!
    }
