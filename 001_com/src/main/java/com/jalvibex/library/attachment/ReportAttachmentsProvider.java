package com.jalvibex.library.attachment;

import androidx.annotation.Keep;

import java.util.ArrayList;

/**
 * Set by the app (Jalvibex.setAttachmentsProvider) to add its own files to a report. Called on a
 * background thread while the report is assembled; up to three attachments are sent.
 */
@Keep
public interface ReportAttachmentsProvider {
    ArrayList<CustomAttachment> getAttachments(Report report);
}
