package com.jalvibex.library.leak.common;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.internal.reporting.ReportingRequest;
import com.jalvibex.library.contracts.reporting.Report;
import com.jalvibex.library.reporting.exceptions.JalvibexExceptionProcessor;
import com.jalvibex.library.shared.logging.JalvibexLogger;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * Populates a {@link ReportingRequest} for a detected leak:
 *
 *   domain      → data map of the simulated exception
 *   frames      → one simulated exception
 *   message     → exception description
 *   summary     → report summary
 *   description → optional report description
 */
public final class LeakReportBuilder {

    private static final String TAG = "LeakReportBuilder";
    private static final String BUNDLE_FILE_NAME = "memory_leak.json";
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Renders the fields of {@link LeakInfo} into the request.
     */
    public static void populate(@NonNull ReportingRequest request, @NonNull LeakInfo leak) {
        // Sized to hold exactly one entry, "domain", without resizing.
        final Map<String, Object> dataMap = new HashMap<>(1, 1f);
        dataMap.put("domain", leak.domain);

        final boolean added;
        // A non-null owner class selects the two-frame overload.
        if (leak.ownerClass != null) {
            // Fragment view: 2 frames, the second one names the owning fragment's getView.
            final StackTraceElement[] frames = new StackTraceElement[] {
                    new StackTraceElement(leak.simulatedFrameClass, leak.simulatedFrameMethod, "", 0),
                    new StackTraceElement(leak.ownerClass, "getView", "", 0),
            };
            added = JalvibexExceptionProcessor.addSimulatedToReportingRequest(request, leak.message, frames, dataMap);
        } else {
            added = JalvibexExceptionProcessor.addSimulatedToReportingRequest(
                    request, leak.message, leak.simulatedFrameClass, leak.simulatedFrameMethod, dataMap);
        }
        // A failed attach is only logged. Summary and description are still set on the report.
        if (!added) {
            JalvibexLogger.w(TAG, "Simulated leak exception was not attached to the report");
        }

        final Report report = request.getReport();
        report.setSummary(leak.summary);
        // A null description leaves whatever description the report already has.
        if (leak.description != null) {
            report.setDescription(leak.description);
        }
    }

    /**
     * StrictMode resource leak. The violation's own frames are used as the exception stack.
     */
    public static void populateFromStrictModeViolation(@NonNull ReportingRequest request,
                                                       @NonNull String violationClassName,
                                                       @Nullable StackTraceElement[] stackTrace) {
        final Map<String, Object> dataMap = new HashMap<>(1, 1f);
        dataMap.put("domain", LeakDomains.resource());
        final String exceptionDescription = "StrictMode resource leak: " + violationClassName;
        // The violation's frames are passed through unchanged as the exception stack.
        final boolean added = JalvibexExceptionProcessor.addSimulatedToReportingRequest(
                request, exceptionDescription, stackTrace, dataMap);
        if (!added) {
            JalvibexLogger.w(TAG, "StrictMode leak exception was not attached to the report");
        }
        final Report report = request.getReport();
        report.setSummary("Resource leak (StrictMode): " + violationClassName);
        report.setDescription(exceptionDescription);
    }

    /**
     * Writes the given JSON as the memory_leak.json attachment of the request.
     *
     * @return true if the content was written
     */
    public static boolean attachMemoryLeakBundle(@NonNull ReportingRequest request, @NonNull String content) {
        boolean success = false;
        // A null stream means the attachment could not be created, so nothing is written.
        final OutputStream stream = request.addAndOpenFile(BUNDLE_FILE_NAME, "memory.leak", null);
        if (stream == null) {
            return false;
        }
        try {
            // Encodes explicitly as UTF-8 rather than relying on the platform default.
            stream.write(content.getBytes(UTF_8));
            success = true;
        } catch (IOException ex) {
            JalvibexLogger.e(TAG, "Failed to write memory-leak bundle", ex);
        } finally {
            // The stream is always closed. A failure on close does not change the result, which
            // reflects only the write.
            try {
                stream.close();
            } catch (IOException ignored) {
                // Ignored
            }
        }
        return success;
    }

    private LeakReportBuilder() {
    }
}
