package com.jalvibex.library.reporting.exceptions;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.data.CrashInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Map;

/**
 * Writes the crash.json entry of a report, in the crash record's JSON form.
 */
final class CrashJsonWriter {

    private CrashJsonWriter() {
    }

    static boolean writeException(@NonNull OutputStream outputStream, @NonNull Throwable throwable, @NonNull Thread thread,
                                  long timestamp, @Nullable String signature, boolean resolved,
                                  @Nullable Map<String, Object> options) throws IOException {
        final CrashInfo crashInfo = new CrashInfo(thread, throwable, resolved, SignatureGenerator.toLoggingOptions(options));
        crashInfo.timestamp = timestamp;
        if (signature != null) {
            crashInfo.signatures = new ArrayList<>();
            crashInfo.signatures.add(signature);
        }
        return write(outputStream, crashInfo.toJsonObject());
    }

    static boolean writeNativeCrash(@NonNull OutputStream outputStream, long timestamp, @Nullable String signature,
                                    @Nullable String buildUuid, @Nullable String minidumpFileName, boolean writeMinidump,
                                    @NonNull Map<String, Serializable> signalInfo, boolean resolved,
                                    @Nullable Map<String, Object> options) throws IOException {
        final CrashInfo crashInfo = new CrashInfo(null, (Throwable) null, resolved, SignatureGenerator.toLoggingOptions(options));
        crashInfo.timestamp = timestamp;
        crashInfo.uuid = buildUuid;
        crashInfo.isNdkCrash = true;
        crashInfo.javaThreadsFile = "threads.java";
        if (writeMinidump) {
            crashInfo.minidumpFile = minidumpFileName;
        }
        if (signature != null) {
            crashInfo.signatures = new ArrayList<>();
            crashInfo.signatures.add(signature);
        }
        final JSONObject json = crashInfo.toJsonObject();
        try {
            json.put("signal", new JSONObject(signalInfo));
        } catch (JSONException ex) {
            return false;
        }
        return write(outputStream, json);
    }

    private static boolean write(@NonNull OutputStream outputStream, @NonNull JSONObject json) throws IOException {
        outputStream.write(json.toString().getBytes(StandardCharsets.UTF_8));
        return true;
    }
}
