package com.jalvibex.library.data;

/**
 * The stages of sending a report, in order: save its data, form the bundle, create the issue on
 * the server, upload the bundle, clean up, complete.
 */
public enum BundleGenerationStage {
    SaveData,
    FormBundle,
    CreateIssue,
    UploadBundle,
    Cleanup,
    Complete;

    /**
     * True once nothing is left to send (Cleanup or Complete).
     */
    public static boolean isSendingFinished(BundleGenerationStage stage) {
        return stage == Cleanup || stage == Complete;
    }
}
