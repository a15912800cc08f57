package com.jalvibex.library.serverapi.data.feedback;

import com.jalvibex.library.JsonSerializable;

/**
 * A feedback chat message as the chat screen shows it.
 */
public interface Message extends JsonSerializable {
    /**
     * The server id of a received message, the local id of one not yet sent.
     */
    String getId();

    MessageType getType();

    String getText();

    /**
     * When the message was written, in milliseconds since the epoch; 0 when unknown.
     */
    long getTimestamp();
}
