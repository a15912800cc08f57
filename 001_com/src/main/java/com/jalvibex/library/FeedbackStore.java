/*
 * Keeps feedback messages in memory and persists them. Received messages go to an encrypted file
 * at storagePath, keyed by the app token. Initial messages, the user id and the ids waiting to be
 * marked read go to preferences. load() must run after setStoragePath, because it builds a File
 * from that path, and it refills every list. Adding received messages drops duplicates by message
 * id, keeps the last 500, sorts them by received time, flags app-version changes and rewrites the
 * whole file.
 */
package com.jalvibex.library;

import com.jalvibex.library.resourcestore.JalvibexPreferences;
import com.jalvibex.library.serverapi.data.feedback.InitialMessage;
import com.jalvibex.library.serverapi.data.feedback.Message;
import com.jalvibex.library.serverapi.data.feedback.MessageType;
import com.jalvibex.library.serverapi.data.feedback.ReceivedMessage;

import java.io.File;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;

class FeedbackStore {
    private static final String TAG = "v0";

    /**
     * Not final because sortAndPersistReceived may replace it with the trimmed copy from takeLast,
     * so a list obtained earlier from getReceivedMessages can then be a stale one.
     */
    private ArrayList receivedMessages = new ArrayList<>();
    private final ArrayList initialMessages = new ArrayList<>();
    private final ArrayList readMessageIds = new ArrayList<>();
    private volatile String storagePath;
    private String userId;

    void load() {
        // Only this list is cleared before the file read; when no file exists it simply stays
        // empty.
        receivedMessages.clear();

        File file = new File(storagePath);
        try {
            if (file.exists()) {
                String json = EncryptedFiles.readEncryptedText(file, Charset.defaultCharset(), JalvibexCore.getInstance().getAppToken());
                ArrayList<ReceivedMessage> res = JsonUtils.parseList(json, ReceivedMessage.FROM_JSON_CREATOR);
                if (res != null)
                    receivedMessages.addAll(res);
                else {
                    // it means we unable to load items for some reason from this payload
                    // so this payload is broken -> delete it to break the loop
                    deleteBrokenFile(file);
                }
            }
        } catch (Exception ex) {
            Logger.logError(TAG, "Initialization of mReceivedMessages failed.", ex);
            // Any read or parse exception also deletes the file, so a bad file costs the stored
            // received messages instead of failing on every load.
            deleteBrokenFile(file);
        }

        final JalvibexPreferences preferences = JalvibexCore.getInstance().getPreferences();
        // The user id is read back from the same preference key that setUserId writes.
        userId = preferences.getFeedbackGreeting();

        initialMessages.clear();
        ArrayList<InitialMessage> initialMessagesView = preferences.getFeedbackInitialMessages();
        if (initialMessagesView != null)
            initialMessages.addAll(initialMessagesView);

        readMessageIds.clear();
        ArrayList<String> idsView = preferences.getFeedbackMessageIdsToMarkRead();
        if (idsView != null)
            readMessageIds.addAll(idsView);
    }

    boolean hasMessages() {
        // True when there is at least one received message, unless the only one is synthetic, or
        // when any initial message exists. Example: one synthetic received message and no initial
        // ones gives false; add one initial message and it gives true.
        return (receivedMessages.size() > 0)
                && ((receivedMessages.size() != 1)
                || !((ReceivedMessage) receivedMessages.get(0)).isSynthetic)
                || (initialMessages.size() > 0);
    }

    /**
     * Returns the live list, not a copy, so caller changes end up in the next save.
     */
    ArrayList<ReceivedMessage> getReceivedMessages() {
        return receivedMessages;
    }

    ArrayList<InitialMessage> getInitialMessages() {
        return initialMessages;
    }

    ArrayList<String> getReadIds() {
        return readMessageIds;
    }

    public void setStoragePath(String storagePath) {
        this.storagePath = storagePath;
    }

    public void setUserId(String userId) {
        this.userId = userId;
        JalvibexCore.getInstance().getPreferences().setFeedbackGreeting(this.userId);
    }

    public String getUserId() {
        return userId;
    }

    /**
     * The contains check keeps ids unique. Nothing is persisted here; the list reaches preferences
     * only when markRead calls saveReadIds.
     */
    void addReadMessageIds(List<? extends Message> messages) {
        for (Message message : messages)
            if (!readMessageIds.contains(message.getId()))
                readMessageIds.add(message.getId());
    }

    void addReceivedMessage(ReceivedMessage message) {
        insertReceived(message);
        sortAndPersistReceived();
    }

    void addReceivedMessages(List<ReceivedMessage> messages) {
        for (ReceivedMessage message : messages)
            insertReceived(message);
        sortAndPersistReceived();
    }

    void addInitialMessage(InitialMessage message) {
        // A missing local_id is filled with a random UUID before the message is stored and saved.
        if (message.local_id == null)
            message.local_id = UUID.randomUUID().toString();
        initialMessages.add(message);
        saveInitialMessages();
    }

    /**
     * Moves a message from the initial list to the received list. The initial entry is removed if
     * it matches by id, the replacement is added unless a matching one already exists, and both
     * stores are rewritten.
     */
    void replaceInitialMessage(InitialMessage initial, ReceivedMessage replacement) {
        int idx = ArrayUtils.indexOfMatch(initialMessages, initial, MessageUtils.messageIdComparator);
        if (idx >= 0)
            initialMessages.remove(idx);
        insertReceived(replacement);
        sortAndPersistReceived();
        saveInitialMessages();
    }

    void markRead(ArrayList ids) {
        for (ReceivedMessage message : (ArrayList<ReceivedMessage>) receivedMessages) {
            if (ids.contains(message.getId()))
                message.status = ReceivedMessage.Status.Read;
        }
        saveReceivedMessages();
        // ids may be readMessageIds itself. Removing from that list while the for-each below
        // iterates it would throw ConcurrentModificationException, so it is cleared in one step
        // instead.
        if (ids == readMessageIds) readMessageIds.clear();
        else {
            for (String id : (ArrayList<String>) ids) {
                readMessageIds.remove(id);
            }
        }
        saveReadIds();
    }

    /**
     * A message whose id already matches a stored one is ignored, so the first stored copy wins
     * and a later copy never replaces it.
     */
    private void insertReceived(ReceivedMessage message) {
        int idx = ArrayUtils.indexOfMatch(receivedMessages, message, MessageUtils.messageIdComparator);
        if (idx < 0)
            receivedMessages.add(message);
    }

    /**
     * Returns a new list holding the last elementsCount items, or the same list when it is not
     * longer. Example: 502 items with a limit of 500 gives start 2 and copies indices 2 to 501.
     * The caller trims before sorting, so the items dropped are the earliest inserted, not the
     * oldest by received time.
     */
    public static ArrayList takeLast(ArrayList list, int elementsCount) {
        if (list.size() > elementsCount) {
            int end = list.size();
            int start = end - elementsCount;
            ArrayList res = new ArrayList<>(elementsCount);
            for (int i = start; i < end; i++)
                res.add(list.get(i));
            return res;
        } else {
            return list;
        }
    }

    private void sortAndPersistReceived() {
        final int MAX_ITEMS = 500;
        receivedMessages = takeLast(receivedMessages, MAX_ITEMS);
        Collections.sort(receivedMessages, MessageUtils.receivedOnComparator);
        markVersionChanges(receivedMessages);
        saveReceivedMessages();
    }

    /**
     * Each user message after index 0 whose flag is still null is compared with the nearest
     * earlier user message that has an app version, and is flagged true with versionChangedFrom
     * set when the versions differ. Flags already set are skipped, so each message is evaluated
     * once. Example: user messages at 0 (v1), 2 (no version) and 3 (v2), so message 3 skips 2,
     * compares with 0 and records v1.
     */
    public static void markVersionChanges(ArrayList list) {
        for (int i = 1; i < list.size(); i++) {
            ReceivedMessage currentMessage = (ReceivedMessage) list.get(i);
            if (currentMessage.type == MessageType.User) {
                // Compare with the closest earlier user message that has an app version
                if (currentMessage.isVersionChanged != null) continue;
                currentMessage.isVersionChanged = false;
                for (int j = i - 1; j >= 0; j--) {
                    ReceivedMessage previousMessage = (ReceivedMessage) list.get(j);
                    if (previousMessage.type == MessageType.User) {
                        if (MessageUtils.hasAppVersion(previousMessage)) {
                            if (MessageUtils.differentAppVersion(previousMessage, currentMessage)) {
                                currentMessage.isVersionChanged = true;
                                currentMessage.versionChangedFrom = previousMessage.environment.app.version;
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Serializes the entire list and overwrites the file. A null JSON result writes nothing, and
     * write errors are only logged.
     */
    private void saveReceivedMessages() {
        JSONArray jsonItems = JsonUtils.listToJsonArray(receivedMessages);
        if (jsonItems != null) {
            String allMessages = jsonItems.toString();
            try {
                File tmp = new File(storagePath);
                EncryptedFiles.writeEncryptedText(tmp, allMessages, Charset.defaultCharset(), false, JalvibexCore.getInstance().getAppToken());
            } catch (Exception ex) {
                Logger.logError(TAG, "Failed to save mReceivedMessages to file", ex);
            }
        }
    }

    private void saveInitialMessages() {
        // Sorting on each save keeps both the in-memory list and the stored copy ordered by
        // creation time.
        Collections.sort(initialMessages, MessageUtils.createdOnComparator);
        JalvibexCore.getInstance().getPreferences().setFeedbackInitialMessages(initialMessages);
    }

    private void saveReadIds() {
        JalvibexCore.getInstance().getPreferences().setFeedbackMessageIdsToMarkRead(readMessageIds);
    }

    /**
     * The boolean result of delete is ignored, so a file that cannot be removed is only retried on
     * a later failure.
     */
    private void deleteBrokenFile(File file) {
        try {
            if (file.exists())
                file.delete();
        } catch (Exception ex) {
            Logger.logError(TAG, "Failed to delete the broken received feedback messages file.", ex);
        }
    }
}
