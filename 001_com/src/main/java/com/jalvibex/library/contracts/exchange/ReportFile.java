package com.jalvibex.library.contracts.exchange;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.Serializable;
import java.util.Map;

/**
 * File name and type are declared non-null; attributes may be null rather than empty.
 */
@Keep
public interface ReportFile extends Serializable {
    /**
     * Returns name of the attachment file.
     */
    @NonNull
    String getFileName();

    /**
     * Returns type of attachment.
     */
    @NonNull
    String getType();

    /**
     * Returns attachment specific data.
     */
    @Nullable
    Map<String, Object> getAttributes();
}
