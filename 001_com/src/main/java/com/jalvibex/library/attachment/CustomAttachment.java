package com.jalvibex.library.attachment;

import android.webkit.MimeTypeMap;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.exchange.Attachment;

import java.io.File;
import java.io.Serializable;

/**
 * A file the app adds to a report. Its data is bytes, a string or the path of a file; the
 * first one set of these (in that order) is sent. getDataObject carries a value for the SDK
 * itself (a "BGS_REPORT_OVERRIDE_LABELS" attachment holds the labels to use).
 */
@Keep
public class CustomAttachment implements Attachment {
    private String name;
    private String mimeType;
    private String fileName;
    private String dataFilePath;
    private String dataString;
    private byte[] dataBytes;
    private Serializable dataObject;

    public CustomAttachment() {
    }

    public CustomAttachment(String name) {
        this.name = name;
    }

    @Nullable
    @Override
    public String getName() {
        return name;
    }

    @NonNull
    @Override
    public CustomAttachment setName(@NonNull String name) {
        this.name = name;
        return this;
    }

    @Nullable
    @Override
    public String getMimeType() {
        return mimeType;
    }

    @NonNull
    @Override
    public CustomAttachment setMimeType(@NonNull String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    /**
     * The file name set, else that of the data file, else defaultName with the extension of the
     * mime type (when one is known).
     */
    @Nullable
    @Override
    public String getFileName(@Nullable String defaultName) {
        if (fileName != null && !fileName.isEmpty()) {
            return fileName;
        }
        if (dataFilePath != null) {
            return new File(dataFilePath).getName();
        }
        if (defaultName == null) {
            return null;
        }

        String extension = mimeType == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
        return extension == null ? defaultName : defaultName + "." + extension;
    }

    @NonNull
    @Override
    public CustomAttachment setFileName(@NonNull String fileName) {
        this.fileName = fileName;
        return this;
    }

    @Nullable
    @Override
    public String getDataFilePath() {
        return dataFilePath;
    }

    public CustomAttachment setDataFilePath(String dataFilePath) {
        this.dataFilePath = dataFilePath;
        return this;
    }

    @Nullable
    @Override
    public String getDataString() {
        return dataString;
    }

    public CustomAttachment setDataString(String dataString) {
        this.dataString = dataString;
        return this;
    }

    @Nullable
    @Override
    public byte[] getDataBytes() {
        return dataBytes;
    }

    public CustomAttachment setDataBytes(byte[] dataBytes) {
        this.dataBytes = dataBytes;
        return this;
    }

    public Object getDataObject() {
        return dataObject;
    }

    public CustomAttachment setDataObject(Serializable dataObject) {
        this.dataObject = dataObject;
        return this;
    }
}
