package com.jalvibex.library.feedback

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.jalvibex.library.JalvibexCore
import com.jalvibex.library.contracts.feedback.FeedbackListener
import com.jalvibex.library.contracts.feedback.FeedbackMessageType
import com.jalvibex.library.shared.logging.JalvibexLogger
import com.jalvibex.library.shared.trackers.JalvibexTrackerConnectivity
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The feedback thread: keeps the messages in the local store, posts the user's messages through
 * [messageSender] (pending ones again when the internet comes back), fetches replies, and tells the
 * screen and the app's [listener] about them. Network work runs on one background thread.
 */
class FeedbackController internal constructor(database: FeedbackDatabase) {
    internal var messageSender: FeedbackMessageSender? = null
    internal var listener: FeedbackListener? = null

    /** True while the message list is on screen. */
    @JvmField
    var isShowing = false

    /** Work waiting for the screen; cleared when the screen leaves. */
    @JvmField
    var pendingCallback: Runnable? = null

    internal val store = MessageStore(database, embedsDirectory)

    private var onMessagesChanged: ((List<FeedbackMessageImpl>) -> Unit)? = null
    private var onSendFailed: ((String) -> Unit)? = null
    private val worker: ExecutorService = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    init {
        JalvibexTrackerConnectivity.getInstance().addListener(InternetAvailabilityListener(this))
    }

    /**
     * The thread as shown: the default greeting (if the app set one) first, then the stored messages.
     */
    internal val messages: List<FeedbackMessageImpl>
        get() {
            val stored = store.getRecentMessages()
            // Jalvibex.setDefaultFeedbackGreeting keeps the greeting in the core's store
            val greeting = FeedbackPreferences.getInstance().preferences.getString("greeting", null)
                ?: JalvibexCore.getInstance().resourceStore?.feedbackGreeting
            if (greeting.isNullOrBlank()) return stored
            val time = stored.firstOrNull()?.timePresentation ?: 0L
            val greetingMessage = FeedbackMessageImpl(
                GREETING_ID, time, time, time, true, true, FeedbackMessageType.Server, greeting, emptyList(), null
            )
            return listOf(greetingMessage) + stored
        }

    /**
     * Connects the screen: it gets the thread now and after every change, and the text of a failed
     * send.
     */
    internal fun attach(onMessagesChanged: (List<FeedbackMessageImpl>) -> Unit, onSendFailed: (String) -> Unit) {
        this.onMessagesChanged = onMessagesChanged
        this.onSendFailed = onSendFailed
        publish()
    }

    internal fun onListShown() {
        isShowing = true
        worker.execute { fetchNewMessages() }
    }

    /**
     * The shown replies count as read.
     */
    internal fun onMessagesShown() {
        worker.execute {
            for (m in store.getRecentMessages()) {
                if (!m.isUserMessage() && !m.isRead) {
                    store.insertMessage(m.id, m.timeSent ?: 0L, m.timeReceived ?: 0L, m.timePresentation, true, m.isDelivered, m.type, m.text)
                }
            }
        }
    }

    /**
     * Stores the message as not yet delivered, then posts it and fetches the replies.
     */
    internal fun send(text: String) {
        val now = System.currentTimeMillis()
        store.insertMessage(UUID.randomUUID().toString(), now, 0L, now, false, false, FeedbackMessageType.User, text)
        publish()
        resumePendingSubmissions()
    }

    /**
     * Posts every message that has not reached the server yet, then fetches the replies.
     */
    fun resumePendingSubmissions() {
        worker.execute {
            for (m in store.getUndeliveredMessages()) {
                if (!deliver(m)) break
            }
            fetchNewMessages()
        }
    }

    private fun deliver(message: FeedbackMessageImpl): Boolean {
        val sender = messageSender ?: return false
        try {
            val draft = FeedbackMessageDraft()
            draft.text = message.text
            draft.createdOn = message.timeSent ?: 0L
            draft.localId = message.id
            val sent = sender.sendMessage(draft)
            // The server's copy replaces the local one, under the server's id.
            store.deleteMessage(message.id)
            store.insertMessage(
                sent._id ?: message.id, message.timeSent ?: 0L, sent.received_on, message.timePresentation,
                sent.status == MessageStatus.Read, true, FeedbackMessageType.User, message.text
            )
            publish()
            listener?.onNewMessageSent(message.text)
            JalvibexCore.getInstance().feedbackController.listener?.onNewMessageSent(message.text)
            return true
        } catch (e: Exception) {
            JalvibexLogger.e(TAG, "Failed to send feedback message", e)
            val text = e.message ?: e.toString()
            mainHandler.post { onSendFailed?.invoke(text) }
            return false
        }
    }

    /**
     * Fetches the messages after the newest received one (from the start, with the server's
     * greeting, when there is none), stores them, and tells the listener about new replies.
     */
    private fun fetchNewMessages() {
        val sender = messageSender ?: return
        try {
            val stored = store.getRecentMessages()
            val since = stored.maxOfOrNull { it.timeReceived ?: 0L } ?: 0L
            val known = stored.map { it.id }.toSet()
            val replies = ArrayList<String>()
            for (m in fetchMessagesSince(sender, since)) {
                val id = m._id ?: continue
                val type = if (m.type == MessageType.Developer) FeedbackMessageType.Server else FeedbackMessageType.User
                val time = if (m.received_on != 0L) m.received_on else m.created_on
                if (id !in known && type == FeedbackMessageType.Server) replies.add(m.text ?: "")
                store.insertMessage(id, m.created_on, m.received_on, time, m.status == MessageStatus.Read, true, type, m.text ?: "")
            }
            publish()
            if (replies.isNotEmpty()) listener?.onNewMessagesReceived(replies)
            // the app's listener set through Jalvibex.setOnNewFeedbackListener
            if (replies.isNotEmpty()) JalvibexCore.getInstance().feedbackController.listener?.onNewMessagesReceived(replies)
        } catch (e: Exception) {
            JalvibexLogger.e(TAG, "Failed to fetch feedback messages", e)
        }
    }

    private fun publish() {
        val callback = onMessagesChanged ?: return
        val list = messages
        mainHandler.post { callback(list) }
    }

    companion object {
        private const val TAG = "FeedbackController"
        private const val GREETING_ID = "greeting"
    }
}

/**
 * Connects the screen's message list and its send-failure handler to the controller.
 */
internal fun SessionInitializer(
    controller: FeedbackController,
    items: MutableState<List<FeedbackMessageImpl>>,
    onSendFailed: (String) -> Unit,
) {
    controller.attach({ items.value = it }, onSendFailed)
}

/**
 * Runs while the message list is shown; clears the controller's showing flag when it leaves.
 */
internal fun StartViewModelEffect(controller: FeedbackController): DisposableEffectResult =
    ShowFlagDisposable(controller)
