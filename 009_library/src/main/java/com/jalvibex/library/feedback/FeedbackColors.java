/*
 * Holds fifteen packed Compose color values for the feedback screens and gives them value
 * semantics: two instances are equal, hash alike and print alike when every field matches.
 * ColorResolver.resolveColor returns values of this long form through ColorKt.Color. BackArrowIcon
 * reads actionBarText as its icon tint.
 */
package com.jalvibex.library.feedback;

import androidx.compose.ui.graphics.Color;

/*
 * Immutable holder for all feedback theme colors used in chat/email UI.
 */
public final class FeedbackColors {

    /**
     * Each field is a Compose Color in its packed long form, not an ARGB int, so read it through
     * the Color helpers rather than as a plain number.
     */
    public final long background;
    public final long actionBarText;
    public final long titleText;
    public final long incomingBubble;
    public final long outgoingBubble;
    public final long incomingText;
    public final long outgoingText;
    public final long dateText;
    public final long inputText;
    public final long inputHint;
    public final long bottomDelimiter;
    public final long versionChangedBackground;
    public final long versionChangedText;
    public final long emailSkipText;
    public final long emailBackground;

    /**
     * Creates FeedbackColors with all color values.
     */
    public FeedbackColors(long background, long actionBarText, long titleText,
                           long incomingBubble, long outgoingBubble, long incomingText,
                           long outgoingText, long dateText, long inputText, long inputHint,
                           long bottomDelimiter, long versionChangedBackground,
                           long versionChangedText, long emailSkipText, long emailBackground) {
        // Arguments are stored as given with no checks, so callers must keep the parameter order;
        // swapping two longs still compiles but mixes up the colors.
        this.background = background;
        this.actionBarText = actionBarText;
        this.titleText = titleText;
        this.incomingBubble = incomingBubble;
        this.outgoingBubble = outgoingBubble;
        this.incomingText = incomingText;
        this.outgoingText = outgoingText;
        this.dateText = dateText;
        this.inputText = inputText;
        this.inputHint = inputHint;
        this.bottomDelimiter = bottomDelimiter;
        this.versionChangedBackground = versionChangedBackground;
        this.versionChangedText = versionChangedText;
        this.emailSkipText = emailSkipText;
        this.emailBackground = emailBackground;
    }

    /**
     * Formats each field with Color's own string form instead of the raw long, in declaration
     * order, so the output shows readable color components.
     */
    @Override
    public String toString() {
        return "FeedbackColors(background=" + Color.toString_impl(
                background)
                + ", actionBarText=" + Color.toString_impl(
                actionBarText)
                + ", titleText=" + Color.toString_impl(
                titleText)
                + ", incomingBubble=" + Color.toString_impl(
                incomingBubble)
                + ", outgoingBubble=" + Color.toString_impl(
                outgoingBubble)
                + ", incomingText=" + Color.toString_impl(
                incomingText)
                + ", outgoingText=" + Color.toString_impl(
                outgoingText)
                + ", dateText=" + Color.toString_impl(
                dateText)
                + ", inputText=" + Color.toString_impl(
                inputText)
                + ", inputHint=" + Color.toString_impl(
                inputHint)
                + ", bottomDelimiter=" + Color.toString_impl(
                bottomDelimiter)
                + ", versionChangedBackground=" + Color.toString_impl(
                versionChangedBackground)
                + ", versionChangedText=" + Color.toString_impl(
                versionChangedText)
                + ", emailSkipText=" + Color.toString_impl(
                emailSkipText)
                + ", emailBackground=" + Color.toString_impl(
                emailBackground)
                + ")";
    }

    @Override
    public int hashCode() {
        // Starts from background's hash and folds in each later field with the usual
        // multiply-by-31 step, in the same field order as equals, so equal instances hash alike; a
        // new field must be added here, in equals and in toString.
        int result = Color.hashCode_impl(background);
        result = 31 * result + Color.hashCode_impl(
                actionBarText);
        result = 31 * result + Color.hashCode_impl(titleText);
        result = 31 * result + Color.hashCode_impl(incomingBubble);
        result = 31 * result + Color.hashCode_impl(outgoingBubble);
        result = 31 * result + Color.hashCode_impl(incomingText);
        result = 31 * result + Color.hashCode_impl(outgoingText);
        result = 31 * result + Color.hashCode_impl(dateText);
        result = 31 * result + Color.hashCode_impl(inputText);
        result = 31 * result + Color.hashCode_impl(inputHint);
        result = 31 * result + Color.hashCode_impl(bottomDelimiter);
        result = 31 * result + Color.hashCode_impl(versionChangedBackground);
        result = 31 * result + Color.hashCode_impl(versionChangedText);
        result = 31 * result + Color.hashCode_impl(emailSkipText);
        result = 31 * result + Color.hashCode_impl(emailBackground);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        // Same reference is equal at once; null or any other type fails the instanceof check and
        // is unequal.
        if (this == o) return true;
        if (!(o instanceof FeedbackColors)) return false;
        FeedbackColors other = (FeedbackColors) o;
        // Compares field by field through Color equality and returns false at the first mismatch,
        // so all fifteen must match for true.
        if (!Color.equals_impl0(background,
                other.background)) return false;
        if (!Color.equals_impl0(actionBarText,
                other.actionBarText)) return false;
        if (!Color.equals_impl0(titleText,
                other.titleText)) return false;
        if (!Color.equals_impl0(incomingBubble,
                other.incomingBubble)) return false;
        if (!Color.equals_impl0(outgoingBubble, other.outgoingBubble)) return false;
        if (!Color.equals_impl0(incomingText, other.incomingText)) return false;
        if (!Color.equals_impl0(outgoingText, other.outgoingText)) return false;
        if (!Color.equals_impl0(dateText, other.dateText)) return false;
        if (!Color.equals_impl0(inputText, other.inputText)) return false;
        if (!Color.equals_impl0(inputHint, other.inputHint)) return false;
        if (!Color.equals_impl0(bottomDelimiter, other.bottomDelimiter)) return false;
        if (!Color.equals_impl0(versionChangedBackground, other.versionChangedBackground)) return false;
        if (!Color.equals_impl0(versionChangedText, other.versionChangedText)) return false;
        if (!Color.equals_impl0(emailSkipText, other.emailSkipText)) return false;
        if (!Color.equals_impl0(emailBackground, other.emailBackground)) return false;
        return true;
    }
}
