/*
 * Mutable holder for a draft message with its text, a creation time as a long and a local id, each
 * behind a plain getter and setter with no validation.
 */
package com.jalvibex.library.feedback;

import org.jetbrains.annotations.Nullable;

public final class FeedbackMessageDraft {

    private long created_on;

    /**
     * The text and local id stay null until they are set, while created_on starts at zero.
     */
    @Nullable
    private String text;

    @Nullable
    private String local_id;

    public final String getText() {
        return this.text;
    }

    public final void setText(String text) {
        this.text = text;
    }

    public final long getCreatedOn() {
        return this.created_on;
    }

    public final void setCreatedOn(long createdOn) {
        this.created_on = createdOn;
    }

    public final String getLocalId() {
        return this.local_id;
    }

    public final void setLocalId(String localId) {
        this.local_id = localId;
    }
}
