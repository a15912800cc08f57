/*
 * Contract for a report attachment: chaining setters for name, MIME type and file name, an output
 * stream for content, file deletion that is either synchronous or reports a Boolean to a callback,
 * and Java, Parcel and binary serialization.
 */
package com.jalvibex.library.contracts.reporting;

import android.os.Parcelable;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.common.Callback1;
import com.jalvibex.library.shared.serialization.binary.BinarySerializable;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

@Keep
public interface Attachment extends Serializable, Parcelable, BinarySerializable {
    @Nullable String getName();
    @NonNull Attachment setName(@NonNull String name);

    @Nullable String getMimeType();
    @NonNull Attachment setMimeType(@NonNull String mimeType);

    @Nullable String getFileName(@Nullable String dir);
    @NonNull Attachment setFileName(@NonNull String fileName);

    @NonNull String getStoredFileName();

    @Nullable OutputStream openStream();
    boolean deleteFile();
    void deleteFileAsync(@Nullable Callback1<Boolean> callback);

    default Map<String, Serializable> toAttributesMap() {
        Map<String, Serializable> attributes = new HashMap<String, Serializable>();

        attributes.put("name", getName());
        attributes.put("mimeType", getMimeType());
        // A null dir is passed to getFileName here; null values from any of the three getters go
        // into the HashMap as null entries.
        attributes.put("fileName", getFileName(null));

        return attributes;
    }
}
