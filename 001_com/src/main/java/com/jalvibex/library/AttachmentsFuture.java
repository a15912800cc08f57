package com.jalvibex.library;

import com.jalvibex.library.attachment.CustomAttachment;
import com.jalvibex.library.util.SettableFuture;

import java.util.ArrayList;

/**
 * The pending result of an attachments provider: completed by setAttachments.
 */
final class AttachmentsFuture extends SettableFuture<ArrayList<CustomAttachment>> {
}
