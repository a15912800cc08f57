/*
 * Holds the string keys that name each color setting of the feedback screen. The settings cover
 * the action bar, the background, incoming and outgoing bubbles and their text, dates, the title,
 * and the email prompt with its skip and continue states. They also cover the input field and
 * hint, the bottom delimiter, loading and error text, and the version-changed banner. Every key
 * shares the "Feedback::" prefix followed by the constant's own name.
 */
package com.jalvibex.library.contracts.appearance

interface FeedbackAppearance {
    companion object {
        /**
         * Because these are const vals, their string values are inlined into code compiled against
         * them. Renaming a constant changes only source, but changing a string changes the key
         * itself.
         */
        const val ActionBarColor = "Feedback::ActionBarColor"
        const val BackgroundColor = "Feedback::BackgroundColor"
        const val ActionBarButtonBackgroundClickedColor = "Feedback::ActionBarButtonBackgroundClickedColor"
        const val IncomingBubbleColor = "Feedback::IncomingBubbleColor"
        const val OutgoingBubbleColor = "Feedback::OutgoingBubbleColor"
        const val IncomingTextColor = "Feedback::IncomingTextColor"
        const val OutgoingTextColor = "Feedback::OutgoingTextColor"
        const val DateTextColor = "Feedback::DateTextColor"
        const val TitleTextColor = "Feedback::TitleTextColor"
        const val EmailSkipTextColor = "Feedback::EmailSkipTextColor"
        const val EmailSkipBackgroundClickedColor = "Feedback::EmailSkipBackgroundClickedColor"
        const val EmailBackgroundColor = "Feedback::EmailBackgroundColor"
        const val EmailContinueNotActiveColor = "Feedback::EmailContinueNotActiveColor"
        const val EmailContinueActiveColor = "Feedback::EmailContinueActiveColor"
        const val EmailContinueClickedColor = "Feedback::EmailContinueClickedColor"
        const val InputTextColor = "Feedback::InputTextColor"
        const val InputTextHintColor = "Feedback::InputTextHintColor"
        const val BottomDelimiterColor = "Feedback::BottomDelimiterColor"
        const val LoadingBarBackgroundColor = "Feedback::LoadingBarBackgroundColor"
        const val LoadingTextColor = "Feedback::LoadingTextColor"
        const val ErrorTextColor = "Feedback::ErrorTextColor"
        const val VersionChangedBackgroundColor = "Feedback::VersionChangedBackgroundColor"
        const val VersionChangedTextColor = "Feedback::VersionChangedTextColor"
    }
}
