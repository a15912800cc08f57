package com.jalvibex.library;

/**
 * Resource ids of the feedback screen (ui/FeedbackActivity) and of {@link TextDialog}.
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

    private JalvibexResources() {
    }
}
