package com.jalvibex.library.contracts.exchange;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;

/**
 * Extends Serializable, so implementations need serializable fields to be written out. Setters
 * take non-null values and return an Attachment so calls can be chained. Every getter may return
 * null, including the name, mime type, file name, file path, string data and byte data, so callers
 * must check each result.
 */
@Keep
public interface Attachment extends Serializable {
    /**
     * Gets the name of the attachment.
     * @return Name of the attachment.
     */
    @Nullable
    String getName();

    /**
     * Sets the name of the attachment.
     * @param name Name of the attachment.
     */
    @NonNull
    Attachment setName(@NonNull String name);

    /**
     * Gets the mime type of the attachment.
     * @return Mime type of the attachment.
     */
    @Nullable
    String getMimeType();

    /**
     * Sets the mime type of the attachment.
     * @param mimeType Mime type of the attachment.
     */
    @NonNull
    Attachment setMimeType(@NonNull String mimeType);

    /**
     * Gets the file name of the attachment.
     * @param extension Attachment file extension.
     * @return Name of the file.
     */
    @Nullable
    String getFileName(@Nullable String extension);

    /**
     * Sets the custom file name of the attachment.
     * @param fileName File name.
     */
    @NonNull
    Attachment setFileName(@NonNull String fileName);

    /**
     * Gets the full name of reference to the file with attachment.
     * @return Full name of file.
     */
    @Nullable
    String getDataFilePath();

    /**
     * Returns text attachment as a string.
     * @return Data as a string. Can be null.
     */
    @Nullable
    String getDataString();

    /**
     * Gets the `byte` array with attachment's data.
     * @return Array of `byte`. Can be null.
     */
    @Nullable
    byte[] getDataBytes();
}
