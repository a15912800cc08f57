/*
 * Static helpers for feedback messages: an id matcher, comparators on received and created
 * timestamps, a filter for developer-typed messages, and app-version checks. The class is abstract
 * and has only static members, so it serves as a holder and is not instantiated.
 */
package com.jalvibex.library;

import com.jalvibex.library.serverapi.data.feedback.InitialMessage;
import com.jalvibex.library.serverapi.data.feedback.Message;
import com.jalvibex.library.serverapi.data.feedback.MessageType;
import com.jalvibex.library.serverapi.data.feedback.ReceivedMessage;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class MessageUtils {
    /**
     * Two messages match when their ids are equal per ObjectUtils.objectsEqual; no other field is
     * compared.
     */
    public static final ObjectPairMatcher<Message> messageIdComparator = new ObjectPairMatcher<Message>()
    {
        @Override
        public boolean matches(Message message1, Message message2) {
            return ObjectUtils.objectsEqual(message1.getId(), message2.getId());
        }
    };

    final static Comparator<ReceivedMessage> receivedOnComparator = new Comparator<ReceivedMessage>() {
        @Override
        public int compare(ReceivedMessage m1,  ReceivedMessage m2) {
            return NumericUtils.compareLongs(m1.received_on, m2.received_on);
        }
    };

    final static Comparator<InitialMessage> createdOnComparator = new Comparator<InitialMessage>() {
        @Override
        public int compare(InitialMessage m1, InitialMessage m2) {
            return NumericUtils.compareLongs(m1.created_on, m2.created_on);
        }
    };

    final static ObjectPredicate<ReceivedMessage> developerMessageFilter = new ObjectPredicate<ReceivedMessage>() {
        @Override
        public boolean test(ReceivedMessage msg) {
            return msg.type== MessageType.Developer;
        }
    };


    static boolean hasAppVersion(ReceivedMessage msg) {
        return msg.environment != null &&
               msg.environment.app != null &&
               !StringUtils.isNullOrEmpty(msg.environment.app.version);
    }

    /**
     * False unless both messages carry a non-empty app version; for example, versions 1.2 and 1.3
     * give true, while 1.2 against a missing version gives false.
     */
    static boolean differentAppVersion(ReceivedMessage msg1, ReceivedMessage msg2) {
        if (hasAppVersion(msg1) && hasAppVersion(msg2))
            return !ObjectUtils.objectsEqual(msg1.environment.app.version, msg2.environment.app.version);

        return false;
    }

    static void sortNewestFirst(List<ReceivedMessage> messages) {
        // Collections.sort is stable, so reversing first means messages with equal received_on end
        // up in reverse of their incoming order after the descending sort; for example, A and B
        // both received at 5 come out as B, A.
        Collections.reverse(messages);
        Collections.sort(messages, Collections.reverseOrder(receivedOnComparator));
    }
}
