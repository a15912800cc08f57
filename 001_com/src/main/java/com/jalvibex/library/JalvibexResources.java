package com.jalvibex.library;

/**
 * Resource ids of the feedback screen (ui/FeedbackActivity), of the older report screen
 * (ui/SendBundleActivity, built by {@link com.jalvibex.library.ui.LayoutBuilder}) and of {@link TextDialog}.
 */
public final class JalvibexResources {
    public static final int feedbackRootId = R.id.jalvibex_feedback_feedback_root;
    public static final int fragmentContainerId = R.id.jalvibex_feedback_fragment_container;
    public static final int contentContainerId = R.id.jalvibex_feedback_content_container;
    public static final int backButtonId = R.id.jalvibex_feedback_back_button;
    public static final int actionBarTitleId = R.id.jalvibex_feedback_action_bar_title;
    public static final int actionBarSubtitleId = R.id.jalvibex_feedback_action_bar_subtitle;
    public static final int messageTextId = R.id.jalvibex_feedback_message_text;
    public static final int versionChangedTextId = R.id.jalvibex_feedback_version_changed_text;
    public static final int dateTextId = R.id.jalvibex_feedback_date_text;
    public static final int messageBubbleId = R.id.jalvibex_feedback_message_bubble;
    public static final int avatarId = R.id.jalvibex_feedback_avatar;
    public static final int emailTitleId = R.id.jalvibex_feedback_email_title;
    public static final int continueButtonId = R.id.jalvibex_feedback_continue_button;
    public static final int emailEditId = R.id.jalvibex_feedback_email_edit;
    public static final int skipButtonId = R.id.jalvibex_feedback_skip_button;
    public static final int inputMessageId = R.id.jalvibex_feedback_input_message;
    public static final int sendButtonId = R.id.jalvibex_feedback_send_button;
    public static final int messageListId = R.id.jalvibex_feedback_message_list;
    public static final int bottomDelimiterId = R.id.jalvibex_feedback_bottom_delimiter;
    public static final int loadingViewId = R.id.jalvibex_feedback_loading_view;
    public static final int errorContainerId = R.id.jalvibex_feedback_error_container;
    public static final int retryButtonId = R.id.jalvibex_feedback_retry_button;
    public static final int errorTextId = R.id.jalvibex_feedback_error_text;
    public static final int loadingTextId = R.id.jalvibex_feedback_loading_text;
    public static final int confirmButtonId = R.id.jalvibex_feedback_confirm_button;
    public static final int secondaryButtonId = R.id.jalvibex_feedback_secondary_button;
    public static final int extraViewId = R.id.jalvibex_feedback_extra_view;
    public static final int contentPanelId = R.id.jalvibex_feedback_content_panel;

    public static final int todayLabelId = R.string.jalvibex_today;
    public static final int yesterdayLabelId = R.string.jalvibex_yesterday;
    public static final int confirmButtonText = R.string.jalvibex_feedback_ok;
    public static final int generalErrorTextId = R.string.jalvibex_feedback_load_error;
    public static final int otherErrorTextId = R.string.jalvibex_feedback_unavailable;

    public static final int reportBackground = ViewIds.reportRoot;
    public static final int insetsContainer = ViewIds.reportRoot;
    public static final int fallbackBarContainer = ViewIds.topContainer;
    public static final int summaryInput = ViewIds.summary;
    public static final int descriptionInput = ViewIds.description;
    public static final int emailInput = ViewIds.userIdentifier;
    public static final int labelsInput = ViewIds.labels;
    public static final int versionLabel = ViewIds.version;
    public static final int editScreenshotButton = ViewIds.editScreenshot;
    public static final int removeScreenshotButton = ViewIds.removeScreenshot;
    public static final int screenshotContainer = ViewIds.screenshotContainer;
    public static final int screenshotImage = ViewIds.screenshot;
    public static final int severitySelector = ViewIds.prioritySelector;
    public static final int severityVeryLow = ViewIds.severityVeryLow;
    public static final int severityMedium = ViewIds.severityMedium;
    public static final int severityHigh = ViewIds.severityHigh;
    public static final int severityCritical = ViewIds.severityCritical;
    public static final int severityBlocker = ViewIds.severityBlocker;
    public static final int severityLabel = ViewIds.severityLabel;
    public static final int severityIcon = ViewIds.severityIcon;
    public static final int positiveButton = R.id.btn_save;
    public static final int negativeButton = R.id.btn_cancel;

    public static final int versionName = R.string.jalvibex_version;
    public static final int sendButtonText = R.string.jalvibex_send;
    public static final int summaryRequiredError = R.string.jalvibex_report_summary_is_required;
    public static final int descriptionRequiredError = R.string.jalvibex_report_description_is_required;
    public static final int emailRequiredError = R.string.jalvibex_report_email_is_required;
    public static final int labelsRequiredError = R.string.jalvibex_report_labels_is_required;
    public static final int removeBugTitle = R.string.jalvibex_delete_bug_title;
    public static final int removeBugMessage = R.string.jalvibex_delete_bug_description;
    public static final int removeBugNegative = R.string.jalvibex_delete_bug_accept;
    public static final int removeBugPositive = R.string.jalvibex_delete_bug_decline;
    public static final int removeScreenshotTitle = R.string.jalvibex_delete_screenshot_title;
    public static final int removeScreenshotMessage = R.string.jalvibex_delete_screenshot_description;
    public static final int removeScreenshotNegative = R.string.jalvibex_delete_screenshot_accept;
    public static final int removeScreenshotPositive = R.string.jalvibex_delete_screenshot_decline;
    public static final int unsupportedSdkMessage = R.string.jalvibex_report_wait_for_update;

    private JalvibexResources() {
    }
}
