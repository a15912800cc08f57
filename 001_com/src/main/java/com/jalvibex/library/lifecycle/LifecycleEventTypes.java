package com.jalvibex.library.lifecycle;

/**
 * The SDK's lifecycle events, as LifecycleEventDispatcher passes them to the app's listener
 * (Jalvibex.setLifecycleEventsListener).
 */
public enum LifecycleEventTypes {
    Launched,
    RelaunchedAfterCrash,
    Started,
    Stopped,
    Paused,
    Resumed,
    BeforeReportShown,
    AfterReportShown,
    BeforeFeedbackShown,
    AfterFeedbackShown,
    BeforeReportAssembled,
    AfterReportAssembled,
    BeforeReportUploaded,
    AfterReportUploaded,
    ReportUploadFailed,
    ReportUploadFailedWithFutureRetry;

    /** The event's number as wrappers receive it (JalvibexUnityAdapter): its position in this list. */
    public int getIntValue() {
        return ordinal();
    }
}
