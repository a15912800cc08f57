/*
 * Renders the feedback chat as Compose UI: centered notification lines, message bubbles with
 * avatars, image attachments and delivery-status ticks, plus a helper that turns a timestamp into
 * a "today/yesterday/date at time" label. messageBubble is the entry point for one message; it
 * sends notifications to messageText, and for other types it lays out the avatar, bubble and text,
 * then calls attachments and statusIcon inside the bubble. Spacing, shapes and sizes are shared
 * values held on the object. addCircleArc is a standalone path helper that these functions do not
 * call.
 */
package com.jalvibex.library.feedback

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.ImageView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.rounded.DoneAll
import androidx.compose.material.icons.rounded.Schedule
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.Clipboard
import androidx.compose.ui.platform.LocalClipboard
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.jalvibex.library.JalvibexContextProvider
import com.jalvibex.library.contracts.feedback.FeedbackMessageType
import com.jalvibex.library.shared.util.StringUtils
import com.jalvibex.library.shared.util.TimeUtils
import com.mohamedrejeb.richeditor.model.RichTextState
import com.mohamedrejeb.richeditor.ui.material3.RichText
import java.io.File
import java.security.MessageDigest
import java.util.Calendar
import java.util.Date

/**
 * Stateless holder of the chat composables and of the layout constants they share, so every bubble
 * uses the same shapes, sizes and tint.
 */
internal object MessageComposables {
    val smallSpacing = 8.dp

    val mediumSpacing = 10.dp

    private val roundedBubbleShape = RoundedCornerShape(12.dp)

    /**
     * Received and sent bubbles each reuse one shape instance, chosen in messageBubble by
     * message.isOutgoing().
     */
    private val receivedBubbleShape = BubbleShape(true)
    private val sentBubbleShape = BubbleShape(false)

    private val iconSize = 14.dp
    /**
     * Tint used only for the read state, so read messages stand apart from the half-transparent
     * ticks of the other states.
     */
    private val readReceiptTint = Color(0xFF34B7F1)
    /**
     * Used both as the avatar box size in dp and, converted to pixels, as the requested avatar
     * image size.
     */
    private val avatarSize = 32.dp

    private val tinySpacing = 4.dp

    // Centered notification text
    @Composable
    fun messageText(
        message: FeedbackMessageImpl,
        colors: FeedbackColors,
        feedbackController: FeedbackController?,
        getDateTimeString: (Long) -> String
    ) {
        // The feedbackController and getDateTimeString parameters are not read here; only the
        // message text and the notification color shape the output.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 4.dp, horizontal = 12.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,

            ) {
            // maxLines of Int.MAX_VALUE with visible overflow means long notices wrap fully
            // instead of being cut off.
            Text(
                text = message.text,
                color = colors.notificationTextColor,
                maxLines = Integer.MAX_VALUE,
                overflow = TextOverflow.Visible,
                style = MaterialTheme.typography.bodySmall
            )
        }
    }

    /**
     * Notification messages return early as centered text; every other type becomes a bubble.
     * Outgoing bubbles sit at the end of the row with the user's avatar on the right. Server
     * bubbles sit at the start with a plain avatar on the left. Other incoming types get no
     * avatar.
     */
    @Composable
    fun messageBubble(
        message: FeedbackMessageImpl,
        colors: FeedbackColors,
        feedbackController: FeedbackController?,
        getDateTimeString: (Long) -> String
    ) {
        if (message.type == FeedbackMessageType.Notification) {
            messageText(message, colors, feedbackController, getDateTimeString)
        } else {
            val clipboard: Clipboard = LocalClipboard.current
            val context = LocalContext.current

            @Suppress("ktlint:standard:property-naming")
            val AvatarSizePx = with(LocalDensity.current) { avatarSize.roundToPx() }
            // The stored email is read once when the bubble enters composition; later changes to
            // the preference are not seen until it is composed again.
            val savedEmail =
                remember { FeedbackPreferences.getInstance().preferences.getString("email", null) }
            // Keyed on nothing, so the URL keeps the email and pixel size from the first
            // composition.
            val avatarUrl = remember { gravatarUrl(savedEmail, AvatarSizePx) }
            val shape = if (message.isOutgoing()) sentBubbleShape else receivedBubbleShape
            val bgColor = if (message.isOutgoing()) colors.outgoingBubbleColor else colors.incomingBubbleColor
            val textColor = if (message.isOutgoing()) colors.outgoingTextColor else colors.incomingTextColor
            val arrowHeight = 4.dp
            val hPadding = 12.dp
            // Padding leaves room for the bubble's arrow side: incoming text starts at 12 + 4 + 2
            // = 18dp and ends at 12dp, while outgoing text starts at 12dp and ends at 12 + 6 =
            // 18dp.
            val textAreaPadding = PaddingValues(
                start = if (message.isOutgoing()) hPadding else hPadding + arrowHeight + 2.dp,
                end = if (message.isOutgoing()) hPadding + 6.dp else hPadding,
                top = smallSpacing,
                bottom = smallSpacing
            )

            // Toggled by a long press on the bubble and cleared when the menu is dismissed.
            val showContextMenu = remember { mutableStateOf(false) }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = hPadding, vertical = 0.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // Empty boxes above and below the row act as 2dp vertical gaps between consecutive
                // bubbles.
                Box(
                    modifier = Modifier.padding(vertical = 2.dp)
                )

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = if (message.isOutgoing()) Arrangement.End else Arrangement.Start,
                    verticalAlignment = Alignment.Bottom
                ) {
                    if (message.type == FeedbackMessageType.Server) {
                        // Server message - avatar on the left of the bubble
                        Box(
                            modifier = Modifier
                                .requiredSize(avatarSize, avatarSize)
                        ) {
                            avatar(
                                modifier = Modifier.fillMaxSize(),
                                color = colors.incomingBubbleColor,
                                textColor = colors.incomingTextColor
                            )
                        }
                    }

                    // Text area
                    Box(
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .clip(shape)
                            .background(
                                // bubble color
                                color = bgColor
                            )
                            .padding(textAreaPadding)
                            .combinedClickable(
                                enabled = true,
                                onLongClick = {
                                    showContextMenu.value = !showContextMenu.value
                                },
                                onClick = {}
                            )
                    ) {
                        // weight(1f, fill = false) on the enclosing box lets the bubble shrink to
                        // its text while never pushing the side avatar out of the row.
                        Column(
                            modifier = Modifier,
                            horizontalAlignment =
                                if (message.isOutgoing()) Alignment.End else Alignment.Start
                        ) {
                            // Remembered per text: a state made anew in each composition is written while it
                            // is read, which recomposes the bubble without end.
                            val richTextState = remember(message.text) {
                                com.mohamedrejeb.richeditor.model.RichTextState().apply { setMarkdown(message.text) }
                            }

                            // links get a darker, bluer variant of the text color
                            if (message.isOutgoing()) {
                                val linkBase = colors.outgoingTextColor
                                // Each channel is scaled by fixed factors. For a text color of
                                // (0.8, 0.8, 0.8) the link color is (0.4, 0.4, 1.0), because blue
                                // 0.8 × 1.5 = 1.2 is capped at 1.
                                richTextState.config.linkColor = linkBase.copy(
                                    red = linkBase.red * 0.5f,
                                    green = linkBase.green * 0.5f,
                                    blue = (linkBase.blue * 1.5f).coerceAtMost(1f)
                                )
                            } else if (message.type == FeedbackMessageType.Server) {
                                // Incoming messages that are not Server messages skip both
                                // branches and keep the state's existing link color.
                                val linkBase = colors.incomingTextColor
                                richTextState.config.linkColor = linkBase.copy(
                                    red = linkBase.red * 0.5f,
                                    green = linkBase.green * 0.5f,
                                    blue = (linkBase.blue * 1.5f).coerceAtMost(1f)
                                )
                            }

                            RichText(
                                state = richTextState,
                                color = textColor,
                                overflow = TextOverflow.Visible,
                                maxLines = Int.MAX_VALUE,
                                style = MaterialTheme.typography.bodyLarge
                            )

                            // The menu shows the raw message text, i.e. the markdown source, not
                            // the rendered rich text.
                            DropdownMenu(
                                expanded = showContextMenu.value,
                                onDismissRequest = { showContextMenu.value = false }
                            ) {
                                Text(
                                    text = message.text,
                                )
                            }

                            // Attachments need the controller's store to find files, so with no
                            // controller they are skipped even when embeds exist.
                            if (message.embeds.isNotEmpty() && feedbackController != null) {
                                attachments(
                                    list = message.embeds,
                                    feedbackController = feedbackController,
                                    modifier = Modifier.padding(top = 4.dp)
                                )
                            }

                            // Only the user's own messages show delivery status.
                            if (message.isOutgoing()) {
                                statusIcon(message, colors, modifier = Modifier.padding(top = 2.dp))
                            }
                        }
                    }

                    if (message.isOutgoing()) {
                        // own message - avatar on the right of the bubble
                        Box(
                            modifier = Modifier
                                .requiredSize(avatarSize, avatarSize)
                        ) {
                            avatar(
                                modifier = Modifier.fillMaxSize(),
                                color = colors.outgoingBubbleColor,
                                textColor = colors.outgoingTextColor,
                                url = avatarUrl
                            )
                        }
                    }
                }

                Box(
                    modifier = Modifier.padding(vertical = 2.dp)
                )
            }  // column ends here
        }
    }

    /**
     * Returns null for null, blank or '@'-less input, so avatar falls back to the person icon.
     * Otherwise the trimmed, lowercased email is MD5-hashed and hex-encoded two digits per byte.
     * The result goes into the avatar URL together with the requested pixel size.
     */
    private fun gravatarUrl(email: String?, sizePx: Int): String? {
        if (email == null || email.isBlank() || !email.contains('@')) {
            return null
        }

        val hash = MessageDigest.getInstance("MD5")
            .digest(email.trim().lowercase().toByteArray(Charsets.UTF_8))
            .joinToString("") { byte -> "%02x".format(byte) }

        return "https://www.gravatar.com/avatar/$hash?s=$sizePx&d=404"
    }

    @Composable
    private fun statusIcon(
        message: FeedbackMessageImpl,
        colors: FeedbackColors,
        modifier: Modifier = Modifier
    ) {
        // Checks run in order, so an unsent message shows pending even if flagged read, and read
        // outranks received. A receivedAt of null or 0 counts as only sent.
        val status = when {
            !message.isSent -> MessageStatus.PENDING
            message.isRead -> MessageStatus.READ
            message.receivedAt != null && message.receivedAt!! > 0 -> MessageStatus.RECEIVED // delivered
            else -> MessageStatus.SENT
        }

        Row(
            modifier = modifier,
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.CenterVertically
        ) {
            when (status) {
                // Pending, sent and received all use the outgoing text color at half alpha; only
                // the icon shape tells them apart.
                MessageStatus.PENDING -> Icon(
                    Icons.Rounded.Schedule,
                    null,
                    modifier = Modifier.size(iconSize),
                    tint = colors.outgoingTextColor.copy(alpha = 0.5f)
                )

                MessageStatus.SENT -> Icon(
                    Icons.Default.Check,
                    null,
                    modifier = Modifier.size(iconSize),
                    tint = colors.outgoingTextColor.copy(alpha = 0.5f)
                )

                // Received and read share the double-tick icon and differ only in tint.
                MessageStatus.RECEIVED -> Icon(
                    Icons.Rounded.DoneAll,
                    null,
                    modifier = Modifier.size(iconSize),
                    tint = colors.outgoingTextColor.copy(alpha = 0.5f)
                )

                MessageStatus.READ -> Icon(
                    Icons.Rounded.DoneAll,
                    null,
                    modifier = Modifier.size(iconSize),
                    tint = readReceiptTint
                )

                else -> {}
            }
        }
    }

    /**
     * Clips to a circle of exactly avatarSize filled with the bubble color. When there is no URL,
     * or while the remembered bitmap is still null, an 18dp person icon in the text color is drawn
     * instead of an image.
     */
    @Composable
    private fun avatar(
        modifier: Modifier = Modifier,
        color: Color,
        textColor: Color,
        url: String? = null
    ) {
        Box(
            modifier = modifier
                .sizeIn(avatarSize, avatarSize, avatarSize, avatarSize)
                .requiredSize(avatarSize)
                .clip(CircleShape)
                .background(color),
            contentAlignment = androidx.compose.ui.Alignment.Center
        ) {
            if (url != null) {
                // Remembered per URL, so a new URL starts from a fresh empty state.
                val avatarBitmap = remember(url) { mutableStateOf<Bitmap?>(null) }

                LaunchedEffect(url) {
                    avatarBitmap.value = null
                }

                val bitmap = avatarBitmap.value
                if (bitmap != null) {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = null,
                        contentScale = ContentScale.Crop,
                        modifier = Modifier.fillMaxSize()
                    )
                } else {
                    Icon(
                        Icons.Default.Person,
                        null,
                        modifier = Modifier.size(18.dp),
                        tint = textColor
                    )
                }
            } else {
                Icon(
                    Icons.Default.Person,
                    null,
                    modifier = Modifier.size(18.dp),
                    tint = textColor
                )
            }
        }
    }

    /**
     * Stacks image embeds vertically 4dp apart. Non-image embeds, and embeds whose file is missing
     * from the store's embed directory, are skipped without any placeholder.
     */
    @Composable
    private fun attachments(
        list: List<ChatEmbed>,
        feedbackController: FeedbackController,
        modifier: Modifier = Modifier
    ) {
        Column(
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            for (chatEmbed in list) {
                // only image embeds are rendered
                if (chatEmbed.type == "image") {
                    val file = File(feedbackController.store.embedFilesDir, chatEmbed.filename)
                        .takeIf { it.exists() }

                    if (file != null) {
                        // The factory builds the ImageView once. The update lambda sets the image
                        // from the file on each recomposition, so a changed file path is applied
                        // to the same view.
                        AndroidView(
                            factory = { ctx -> createThumbnailView(chatEmbed, ctx) },
                            update = { imageView -> setImageFromFile(file, imageView) },
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(4.dp),
                        )
                    }
                }
            }
        }
    }

    /**
     * adjustViewBounds keeps the image's aspect ratio when the view is stretched to full width.
     * The embed's friendly name serves as the accessibility description.
     */
    private fun createThumbnailView(chatEmbed: ChatEmbed, ctx: Context): ImageView =
        ImageView(ctx).apply { adjustViewBounds = true; contentDescription = chatEmbed.friendlyName }

    private fun setImageFromFile(file: File, imageView: ImageView) = imageView.setImageURI(Uri.fromFile(file))

    // Supporting retrieving message sent time friendly string
    fun getDateTimeString(dateTime: Long): String {
        val unknownResultString = ""
        // Without an app context no localized strings or formats are available, so an empty label
        // is returned.
        val context = JalvibexContextProvider.getContext() ?: return unknownResultString
        // The date and time formats follow the device locale and user settings, including 12- or
        // 24-hour time.
        var dateFormat: java.text.DateFormat =
            android.text.format.DateFormat.getDateFormat(context)
        val timeFormat: java.text.DateFormat =
            android.text.format.DateFormat.getTimeFormat(context)
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = dateTime
        val today = TimeUtils.monotonicWallTimeMillis().let {
            Calendar.getInstance().apply {
                timeInMillis = it
            }
        }
        // Taking one day off a clone of today, then comparing both year and day of year, handles
        // year boundaries. For example, a today of Jan 1 gives a yesterday of Dec 31 of the
        // previous year.
        val yesterday = (today.clone() as Calendar).apply { add(Calendar.DAY_OF_YEAR, -1) }
        val date =
            if (calendar[Calendar.YEAR] == today[Calendar.YEAR] &&
                calendar[Calendar.DAY_OF_YEAR] == today[Calendar.DAY_OF_YEAR]
            ) {
                context.getString(R.string.jalvibex_today)
            } else if (calendar[Calendar.YEAR] == yesterday[Calendar.YEAR] &&
                calendar[Calendar.DAY_OF_YEAR] == yesterday[Calendar.DAY_OF_YEAR]
            ) {
                context.getString(R.string.jalvibex_yesterday)
            } else {
                // Timestamps older than yesterday, and any in the future, use the locale's date
                // format instead of a word.
                dateFormat.format(Date(dateTime))
            }
        // format like Today at 12:00
        return StringUtils.formatWithDefaultLocale(
            "{0} at {1}",
            date,
            timeFormat.format(Date(dateTime))
        )
    }

    // Adds a quarter-circle arc inside the rectangle spanned from (left, top) by twice the given radii
    fun addCircleArc(
        path: Path,
        left: Float,
        top: Float,
        width: Float,
        height: Float,
        startAngle: Float
    ) {
        // The rectangle is twice width by twice height, so width and height act as the x and y
        // radii. With left=0, top=0, radii 10 and startAngle 180, the arc runs a quarter turn from
        // (0,10) to (10,0).
        val rect = Rect(left, top, left + 2 * width, top + 2 * height)
        val sweepAngle = 90f
        val forceMoveTo = false
        // With forceMoveTo false, the arc is joined to the path's current point by a straight line
        // instead of starting a new contour.
        path.arcTo(rect, startAngle, sweepAngle, forceMoveTo)
    }
}
