package com.jalvibex.library.reporting.exceptions;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.internal.reporting.ReportingRequest;
import com.jalvibex.library.reporting.JalvibexIssueReportingCoordinator;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.util.FileUtils;
import com.jalvibex.library.shared.util.IOUtils;
import com.jalvibex.library.shared.util.StringUtils;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.Map;

/**
 * High-level helper for processing exception-type logic such as creating the
 * exception signature, checking if it is not in a black list and adding an
 * exception to the reporting request.
 */
public final class JalvibexExceptionProcessor {

    private static final String LOG_TAG = "JalvibexExceptionProcessor";

    /**
     * Check if the provided throwable has a specific exception somewhere in the exception stack.
     * @param e exception to check.
     * @param specificExceptionClass exception class to check for.
     * @return true if the provided exception has a specific exception somewhere in the stack, false otherwise.
     */
    public static boolean hasSpecificException(@Nullable Throwable e, Class<? extends Throwable> specificExceptionClass) {
        if (e == null) {
            return false;
        }

        Throwable cause = e;

        // Walks the cause chain. isInstance also matches subclasses of the requested class.
        while (cause != null) {
            if (specificExceptionClass.isInstance(cause)) {
                return true;
            }

            cause = cause.getCause();
        }

        return false;
    }

    /**
     * Checks if provided exception originated from the out of memory error.
     * @param exception exception to check.
     * @return true if the provided exception is associated with the out of memory error, false otherwise.
     */
    public static boolean isOutOfMemoryError(@Nullable Throwable exception) {
        // True even when the OutOfMemoryError is wrapped as a cause inside another exception.
        return JalvibexExceptionProcessor.hasSpecificException(exception, OutOfMemoryError.class);
    }

    /**
     * Generate report signature for the provided exception.
     * @param e exception to create the signature for.
     * @param resolved indicates if the exception is handled (caught) or unhandled (uncaught) crash.
     * @param options bag of key value data which defines the signature generation logic.
     * @return generated signature or null if exception is null.
     */
    @Nullable
    public static String generateSignature(
            @Nullable Throwable e, boolean resolved, @Nullable Map<String, Object> options) {

        return e == null
                ? null
                : SignatureGenerator.generate(e, resolved, options);
    }

    /**
     * Check if the provided exception is in a signature blacklist.
     * @param e exception that has to be checked.
     * @return true if the signature of the provided exception is in the blacklist, false if it is not
     * or no signature could be generated.
     */
    public static boolean isBlacklistedThrowable(
            @Nullable Throwable e, boolean resolved, @Nullable Map<String, Object> options) {

        String signature = JalvibexExceptionProcessor.generateSignature(e, resolved, options);

        // A null or empty signature counts as not blacklisted, and the reporting coordinator is
        // not consulted.
        return StringUtils.isNullOrEmpty(signature)
                ? false
                : JalvibexIssueReportingCoordinator.getInstance().isBlacklistedReportSignature(signature);
    }

    /**
     * Add the exception to the reporting request.
     * @param request request to modify.
     * @param throwable exception to add.
     * @param thread thread where the exception has occurred. If null, then the current thread is assumed.
     * @param resolved flag which indicates if the exception was handled.
     * @param requestOptions bag of key value attributes with additional request options.
     * @return true on success, false otherwise.
     */
    public static boolean addToReportingRequest(
            @NonNull ReportingRequest request, @Nullable Throwable throwable, @Nullable Thread thread,
            boolean resolved, @Nullable Map<String, Object> requestOptions) {

        return addToReportingRequest(request, throwable, thread, resolved, requestOptions, null);
    }

    /**
     * Add the exception to the reporting request.
     * @param request request to modify.
     * @param minidumpFilePath path to minidump binary dump file.
     * @param writeMinidump indicates that the minidump can be added to the reporting request.
     * @param javaThreadsFilePath path to the java threads file.
     * @param signalInfo signal information.
     * @param signature exception signature, can be null.
     * @param buildUuid build UUID, can be null.
     * @param requestOptions bag of key value attributes with additional request options.
     * @return true in success, false otherwise.
     */
    public static boolean addToReportingRequest(
            @NonNull ReportingRequest request,
            @NonNull String minidumpFilePath, boolean writeMinidump,
            @NonNull String javaThreadsFilePath, @NonNull Map<String, Serializable> signalInfo,
            @Nullable String signature, @Nullable String buildUuid, long timestamp,
            boolean resolved, @Nullable Map<String, Object> requestOptions) {

        // Missing or unreadable files are only logged by addFileToReportingRequest, so crash.json
        // is still written.
        File minidumpFile = new File(minidumpFilePath);
        File javaThreadsFile = new File(javaThreadsFilePath);
        // The minidump name is passed to the crash writer even when the minidump file itself is
        // not attached.
        String minidumpFileName = minidumpFile.getName();

        // add the minidump
        if (writeMinidump) {
            addFileToReportingRequest(request, minidumpFile, "minidump", minidumpFileName);
        }

        // add the java threads
        addFileToReportingRequest(request, javaThreadsFile, "threads.java", javaThreadsFile.getName());

        // add the signature to the reporting request
        if (!StringUtils.isNullOrEmpty(signature)) {
            request.addSignature(signature);
        }

        // try-with-resources tolerates a null resource, so the null check below runs before any
        // close. Files attached above stay in the request even when this method returns false.
        try (OutputStream outputStream = request.addAndOpenFile("crash.json", "crash")) {
            if (outputStream == null) {
                return false;
            }

            return CrashJsonWriter.writeNativeCrash(
                    outputStream, timestamp, signature, buildUuid, minidumpFileName,
                    writeMinidump, signalInfo, resolved, requestOptions);
        } catch (Throwable t) {
            JalvibexLogger.e(LOG_TAG, "Failed to add exception to request", t);

            return false;
        }
    }

    /**
     * Add the exception to the reporting request.
     * @param request request to modify.
     * @param throwable exception to add.
     * @param thread thread where the exception has occurred. If null, then the current thread is assumed.
     * @param resolved flag which indicates if the exception was handled.
     * @param requestOptions bag of key value attributes with additional request options.
     * @param signature manually provided signature of the exception, optional.
     *                  If null, signature is generated automatically from the exception
     * @return true in success, false otherwise.
     */
    public static boolean addToReportingRequest(
            @NonNull ReportingRequest request, @Nullable Throwable throwable, @Nullable Thread thread,
            boolean resolved, @Nullable Map<String, Object> requestOptions, @Nullable String signature) {

        if (throwable == null) {
            return false;
        }

        // A null thread means the thread calling this method, which may differ from the thread
        // that threw.
        if (thread == null) {
            thread = Thread.currentThread();
        }

        // Only null triggers generation. An explicitly passed empty signature is kept, is not
        // added to the request, and is passed to the writer as is.
        if (signature == null) {
            signature = SignatureGenerator.generate(throwable, resolved, requestOptions);
        }

        // add the signature to the reporting request
        if (!StringUtils.isNullOrEmpty(signature)) {
            request.addSignature(signature);
        }

        try (OutputStream outputStream = request.addAndOpenFile("crash.json", "crash")) {
            if(outputStream == null) {
                return false;
            }

            // The crash timestamp comes from the request's end timestamp, not from when the
            // throwable was created.
            return CrashJsonWriter.writeException(
                    outputStream, throwable, thread, request.getEndTimestamp(), signature, resolved, requestOptions);
        } catch (Throwable t) {
            JalvibexLogger.e(LOG_TAG, "Failed to add exception to request", t);

            return false;
        }
    }

    /**
     * Simulates a crash and adds it to the reporting request.
     * @param request request to modify.
     * @param errorMessage message which will be assigned to the simulated crash.
     * @param stackFrameClass custom class name to create the original stack frame.
     * @param stackFrameMethod custom method name to create the original stack frame.
     * @param requestOptions bag of key value parameters with additional request options.
     * @return true on success, false otherwise.
     */
    public static boolean addSimulatedToReportingRequest(
            @NonNull ReportingRequest request,
            @NonNull String errorMessage, @Nullable String stackFrameClass, @Nullable String stackFrameMethod,
            @Nullable Map<String,Object> requestOptions) {

        // The exception is thrown and caught only to obtain the instance. Simulated crashes are
        // always reported as resolved.
        try {
            if (StringUtils.isNullOrEmpty(stackFrameClass)) {
                throw new SimulatedException(errorMessage);
            } else {
                // stackFrameMethod may still be null here; only the class name decides which
                // constructor is used.
                throw new SimulatedException(errorMessage, stackFrameClass, stackFrameMethod);
            }
        } catch(SimulatedException e) {
            return addToReportingRequest(request, e, null, true, requestOptions);
        }
    }

    /**
     * Simulates a crash and adds it to the reporting request.
     * @param request request to modify.
     * @param errorMessage message which will be assigned to the simulated crash.
     * @param stack custom stack to be used as the original stack of the simulated crash.
     * @param requestOptions bag of key value parameters with additional request options.
     * @return true on success, false otherwise.
     */
    public static boolean addSimulatedToReportingRequest(
            @NonNull ReportingRequest request, @NonNull String errorMessage,
            @Nullable StackTraceElement[] stack, @Nullable Map<String, Object> requestOptions) {

        SimulatedException e;

        try {
            // An empty stack array is treated like null and falls back to the default constructor.
            if (stack == null || stack.length == 0) {
                throw new SimulatedException(errorMessage);
            } else {
                throw new SimulatedException(errorMessage, stack);
            }
        } catch(SimulatedException simulatedException) {
            e = simulatedException;
        }

        return addToReportingRequest(request, e, null, true, requestOptions);
    }

    private static void addFileToReportingRequest(ReportingRequest request, File fileToAdd, String contentType, String requestFileName) {
        // If the input file cannot be opened, addAndOpenFile is never called and no entry is
        // added. Both streams are closed in reverse order, and any failure is logged without being
        // rethrown.
        try (InputStream inputStream = FileUtils.openInputStream(fileToAdd);
             OutputStream outputStream = request.addAndOpenFile(requestFileName, contentType)) {
            IOUtils.copy(inputStream, outputStream);
        } catch (Throwable t) {
            JalvibexLogger.e(LOG_TAG, "Failed to add " + contentType + " to the reporting request", t);
        }
    }
}
