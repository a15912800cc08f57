package com.jalvibex.library.data;

import androidx.annotation.Keep;

/**
 * Colors (ARGB ints) and texts the app sets to restyle the report screen, the feedback screen and
 * the notification. A null field keeps the default look.
 */
@Keep
public class JalvibexAppearance {
    // Report screen
    public Integer ReportActionBarButtonBackgroundClickedColor;
    public Integer ReportActionBarColor;
    public Integer ReportActionBarTextColor;
    public Integer ReportBackgroundColor;
    public Integer ReportEditTextBackgroundColor;
    public Integer ReportHintColor;
    public Integer ReportSeverityLabelActiveColor;
    public Integer ReportTextColor;
    public Integer ReportVersionColor;
    public String ReportDescriptionPlaceholder;
    public String ReportEmailPlaceholder;
    public String ReportLabelsPlaceholder;
    public String ReportSummaryPlaceholder;

    // Feedback screen
    public Integer FeedbackBackgroundColor;
    public Integer FeedbackBottomDelimiterColor;
    public Integer FeedbackDateTextColor;
    public Integer FeedbackEmailBackgroundColor;
    public Integer FeedbackEmailSkipTextColor;
    public Integer FeedbackErrorTextColor;
    public Integer FeedbackIncomingBubbleColor;
    public Integer FeedbackIncomingTextColor;
    public Integer FeedbackInputTextColor;
    public Integer FeedbackInputTextHintColor;
    public Integer FeedbackLoadingBarBackgroundColor;
    public Integer FeedbackLoadingTextColor;
    public Integer FeedbackOutgoingBubbleColor;
    public Integer FeedbackOutgoingTextColor;
    public Integer FeedbackTitleTextColor;
    public Integer FeedbackVersionChangedBackgroundColor;
    public Integer FeedbackVersionChangedTextColor;

    // Notification: the title text, or a string resource id when no text is set
    public String NotificationTitle;
    public Integer NotificationTitleResId;
}
