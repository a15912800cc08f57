/*
 * Declares string keys for settings, each built from segments joined by a double colon, in four
 * groups whose first segment is Config, Detect, Capture or Reporting.
 */
package com.jalvibex.library.contracts.options;

import androidx.annotation.Keep;

@Keep
public interface Options {
    /**
     * Interface fields are implicitly public static final, so these keys are constants that cannot
     * be reassigned.
     */
    String ServiceMode = "Config::ServiceMode";
    String WifiOnlyUpload = "Config::WifiOnlyUpload";
    String Duration = "Config::Duration";

    String DetectExit = "Detect::Exit";
    String DetectHang = "Detect::Hang";
    String DetectCrash = "Detect::Crash";
    String DetectEarlyCrash = "Detect::EarlyCrash";
    String DetectCrashNdk = "Detect::CrashNdk";

    /**
     * A sub-setting adds one segment to its parent key, so CaptureLogsLevel is the CaptureLogs
     * text plus ::Level, and the video keys extend Capture::Component::Video the same way.
     */
    String CaptureLogs = "Capture::Component::Logs";
    String CaptureLogsLevel = "Capture::Component::Logs::Level";
    String CaptureScreenshot = "Capture::Component::Screenshot";
    String CaptureNetwork = "Capture::Component::Network";
    String CaptureNetworkBodySizeLimit = "Capture::Component::Network::BodySizeLimit";
    String CaptureNetworkBodyWithoutType = "Capture::Component::Network::BodyWithoutType";
    String CaptureViewHierarchy = "Capture::Component::ViewHierarchy";
    String CaptureBreadcrumbs = "Capture::Component::Breadcrumbs";
    String CaptureVideo = "Capture::Component::Video";
    String CaptureVideoMode = "Capture::Component::Video::Mode";
    String CaptureVideoQuality = "Capture::Component::Video::Quality";
    String CaptureVideoFrameRate = "Capture::Component::Video::FrameRate";
    String CaptureVideoScale = "Capture::Component::Video::Scale";

    String ReportingTriggerByShake = "Reporting::Triggers::Shake";
    String ReportingTriggerByScreenshot = "Reporting::Triggers::Screenshot";
    /**
     * The Java name and the last segment differ here: the key text ends in NotificationBar, not
     * Notification.
     */
    String ReportingTriggerByNotification = "Reporting::Triggers::NotificationBar";

    String ReportingDefaultCrashPriority = "Reporting::Defaults::CrashPriority";
    String ReportingDefaultBugPriority = "Reporting::Defaults::BugPriority";

    /**
     * Each key here starts with Reporting::UI::, a sibling of the Reporting::Triggers and
     * Reporting::Defaults groups above.
     */
    String ReportingUISummaryRequired = "Reporting::UI::SummaryRequired";
    String ReportingUIDescriptionRequired = "Reporting::UI::DescriptionRequired";
    String ReportingUIEmailRequired = "Reporting::UI::EmailRequired";
    String ReportingUILabelsEnabled = "Reporting::UI::LabelsEnabled";
    String ReportingUILabelsRequired = "Reporting::UI::LabelsRequired";
    String ReportingUIPrioritySelectorEnabled = "Reporting::UI::PrioritySelectorEnabled";
}
