/*
 * Gives public access to package-private JalvibexInternal operations and to core singletons
 * (JalvibexCore, SendBundleManager), and runs a handoff for report attachments.
 * startGetAttachments installs a fresh AttachmentsFuture in a shared static slot under a lock,
 * then asks the provider for attachments. setAttachments later completes whichever future is in
 * the slot at that moment. So setAttachments requires that startGetAttachments has run first, and
 * a second start replaces the slot, so a late setAttachments completes the newer future. The async
 * flag is a separate volatile boolean, read and written without the lock.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.attachment.CustomAttachment;
import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.contracts.common.Callback;
import com.jalvibex.library.data.IssueReportingRequest;
import com.jalvibex.library.contracts.internal.reporting.ReportingSource.ReportingTriggerType;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.exchange.ExchangeNetworkEvent;
import com.jalvibex.library.resourcestore.JalvibexPreferences;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONObject;

import retrofit2.Retrofit;

/**
 * Gives access to internal methods of the {@link JalvibexInternal} class.
 */
public class JalvibexInternalAdapter {
    private static final String sLogTag = "JalvibexInternalAdapter";

    private static final boolean sIsVerbose = false;

    /**
     * Being volatile, a write from one thread is seen by areAttachmentsAsync on any other thread
     * without taking the lock.
     */
    private static volatile boolean sAreAsyncAttachments = false;
    /**
     * Guards every read and write of sAttachmentsSetFuture.
     */
    private static final Object sAttachmentsSetFutureSyncObject = new Object();
    /**
     * The future that setAttachments completes; it is replaced each time startGetAttachments runs.
     */
    private static AttachmentsFuture sAttachmentsSetFuture;

    public static void showReportDialog(ReportingTriggerType reportingTriggerType) {
        JalvibexInternal.showReportDialog(reportingTriggerType);
    }

    public static void onFeedbackActivityClosed() {
        JalvibexInternal.onFeedbackActivityClosed();
    }

    public static void onSendBundleActivityResult(boolean sendSucceeded, SendBundleInfo sendBundleInfo) {
        JalvibexInternal.onSendBundleActivityResult(sendSucceeded, sendBundleInfo);
    }

    public static boolean onSendBundleActivityStarted(@NonNull Context context,
                                                      @NonNull SendBundleInfo sendBundleInfo,
                                                      @Nullable Callback<IssueReportingRequest> irrOpenComplete) {

        return JalvibexInternal.onSendBundleActivityStarted(context, sendBundleInfo, irrOpenComplete);
    }

    public static CreateSessionResponse getServerSession() {
        // Reads the stored session from the core singleton's preferences, not from
        // JalvibexInternal.
        return JalvibexCore.getInstance().getPreferences().getSession();
    }

    public static void waitForCreateSessionTask() throws ExecutionException, InterruptedException {
        SendBundleManager instance = SendBundleManager.getInstance();
        AsyncTask task = (AsyncTask) instance.getFetchTask();
        // Blocks the calling thread until the fetch task finishes. The cast requires getFetchTask
        // to return an AsyncTask, and AsyncTask.get rethrows the task's failure as
        // ExecutionException.
        task.get();
    }

    public static Retrofit getJalvibexRetrofit() {
        return SendBundleManager.getInstance().getRetrofit();
    }

    public static void throwException() {
        CrashTestHelper.triggerCrash();
    }

    public static HashMap<String, Object> getLaunchOptions() {
        return JalvibexCore.getInstance().copyOptions();
    }

    public static void launch(Activity activity, String appToken, HashMap<String, Object> options) {
        JalvibexInternal.launch(activity, appToken, options);
    }

    public static void addNetworkEvent(ExchangeNetworkEvent exchangeNetworkEvent) {
        // Wraps the exchange event in a NetworkEvent and records it on the core singleton's event
        // recorder.
        JalvibexCore.getInstance().getEventRecorder().addNetworkEvent(new NetworkEvent(exchangeNetworkEvent));
    }

    public static void logWarning(String tag, String message, boolean relatedToFragment) {
        // relatedToFragment is not read; only tag and message reach Logger.
        Logger.logWarning(tag, message);
    }

    public static void stop(boolean releaseAllResources) {
        // Goes to stopOnThisThread rather than JalvibexInternal.stop, passing the flag through.
        JalvibexInternal.stopOnThisThread(releaseAllResources);
    }

    public static int getMaxNetworkBodySize() {
        return JalvibexCore.getInstance().getBodySizeLimit();
    }

    public static JSONObject toJsonObject(LaunchOptions launchOptions) {
        return launchOptions.toJsonObject();
    }

    public static boolean canRestoreFrom(JSONObject jsonObject) {
        // Lets callers check a JSON object before calling restoreLaunchOptionsFromJsonObject.
        return LaunchOptions.canRestoreFrom(jsonObject);
    }

    public static LaunchOptions restoreLaunchOptionsFromJsonObject(JSONObject jsonObject) {
        return LaunchOptions.fromJsonObject(jsonObject);
    }

    private static String getReportInfoRaw(Report report, String parentFolderPath) {
        // Builds "folder|type|severity", for example folder "/r", a type printing as BUG and
        // severity value 2 give "/r|BUG|2"; a null folder is appended as the text "null".
        StringBuilder sb = new StringBuilder();
        sb.append(parentFolderPath).append('|');
        sb.append(report.getType()).append('|');
        sb.append(report.getSeverity().getIntValue());
        return sb.toString();
    }

    public static Future<ArrayList<CustomAttachment>> startGetAttachments(Report report, String parentFolderPath
            , ReportAttachmentsProvider attachmentsProvider) {
        // Stays null, so null is returned only when an exception is caught below.
        Future<ArrayList<CustomAttachment>> attachmentsFuture = null;
        try {
            AttachmentsFuture newFuture = new AttachmentsFuture();
            // The slot is set before the provider is called, so a provider that calls
            // setAttachments synchronously inside getAttachments finds this future.
            synchronized (sAttachmentsSetFutureSyncObject) {
                sAttachmentsSetFuture = newFuture;
            }

            // Any value returned here is ignored; attachments arrive only through setAttachments.
            attachmentsProvider.getAttachments(report);
            return newFuture;
        } catch (Exception e) {
            // If the provider threw, the slot still holds the new future even though null is
            // returned.
            Logger.logError(sLogTag, "Failed to prepare attachments", e);
        }
        return attachmentsFuture;
    }

    public static void setAttachments(ArrayList<CustomAttachment> attachments) {
        synchronized (sAttachmentsSetFutureSyncObject) {
            // Completes the current slot under the same lock that startGetAttachments uses to
            // replace it.
            sAttachmentsSetFuture.set(attachments);
        }
    }

    public static void setAttachmentsAsync(boolean isAsync) {
        sAreAsyncAttachments = isAsync;
    }

    public static boolean areAttachmentsAsync() {
        return sAreAsyncAttachments;
    }

    public static boolean isLaunched() {
        // Calls JalvibexInternal.isLaunched, not the getLaunched method that Jalvibex exposes.
        return JalvibexInternal.isLaunched();
    }

    // Saves the flag that indicates that Jalvibex was restored after the process was killed.
    public static void markRestoredAfterKill(@Nullable Application application) {
        // Without an Application no preferences can be opened, so nothing is saved.
        if (application == null) {
            return;
        }

        try {
            JalvibexPreferences.create(application).setRestoredAfterKill(true);
        } catch (Exception swallow) {
            // Failures to access the preferences are ignored.
        }
    }

    /**
     * A private constructor keeps this static-only class from being instantiated.
     */
    private JalvibexInternalAdapter() {

    }
}
