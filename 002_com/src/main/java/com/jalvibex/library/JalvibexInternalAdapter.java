/*
 * Forwards calls from another layer of the library to Jalvibex, CoreInstance, SendBundleManager
 * and LaunchOptions, mostly as one-line static passthroughs. Its only state of its own serves an
 * attachment handshake. startGetAttachments creates a future, stores it in a shared static field
 * under a lock and then asks the given provider for attachments. The provider later hands its list
 * to setAttachments, which sets that stored future. A separate volatile flag records whether
 * attachments are delivered asynchronously; this class only stores and returns it.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.content.Context;

import com.jalvibex.library.attachment.CustomAttachment;
import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.data.ReportType;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.exchange.ExchangeNetworkEvent;
import com.jalvibex.library.send.SendBundleManager;
import com.jalvibex.library.serverapi.data.CreateSessionResponse;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.SettableFuture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.json.JSONObject;

import retrofit2.Retrofit;

@SuppressWarnings({"unused", "WeakerAccess"})
public class JalvibexInternalAdapter {
    private static final String sLogTag = JalvibexInternalAdapter.class.getSimpleName();
    private static final boolean sIsVerbose = false;

    // Volatile so that a value written by setAttachmentsAsync on one thread is seen by
    // areAttachmentsAsync on another; nothing in this class acts on the flag beyond storing and
    // returning it.
    private static volatile boolean sAreAsyncAttachments = false;
    private static final Object sAttachmentsSetFutureSyncObject = new Object();
    // Holds the future from the most recent startGetAttachments call, guarded by
    // sAttachmentsSetFutureSyncObject; a new start replaces any earlier future that was never set,
    // and setAttachments can reach only the latest one.
    private static SettableFuture<ArrayList<CustomAttachment>> sAttachmentsSetFuture;

    public static void showReportDialog(ReportType reportType) {
        Jalvibex.showReport(reportType);
    }

    public static void onFeedbackActivityClosed() {
        Jalvibex.restartIfNeeded();
    }

    public static void onSendBundleActivityResult(boolean send, SendBundleInfo info) {
        Jalvibex.sendStoredReport(send, info);
    }

    public static boolean onSendBundleActivityStarted(Context context) {
        return Jalvibex.hideNotification(context);
    }

    public static CreateSessionResponse getServerSession() {
        return CoreInstance.getInstance().getResourceStore().getCreateSessionResponse();
    }

    // Blocks the calling thread until SendBundleManager's session task finishes; a failure inside
    // that task surfaces here as ExecutionException, and an interrupt while waiting as
    // InterruptedException.
    public static void waitForCreateSessionTask() throws ExecutionException, InterruptedException {
        SendBundleManager.getInstance().getSessionTask().get();
    }

    public static Retrofit getJalvibexRetrofit() {
        return SendBundleManager.getInstance().getRetrofit();
    }

    public static void throwException() {
        CrashTestHelper.triggerCrash();
    }

    public static HashMap<String, Object> getLaunchOptions() {
        return CoreInstance.getInstance().copySettings();
    }

    public static void launch(Activity activity, String appToken, HashMap<String, Object> options) {
        Jalvibex.launch(activity, appToken, options);
    }

    public static void onWebViewViewsUpdated(String elementsJson) {
        CoreInstance.getInstance().getStateTracker().onViewsUpdated(elementsJson);
    }

    public static void onWebViewFocusChanged(String type) {
        CoreInstance.getInstance().getStateTracker().onFocusChanged(type);
    }

    public static void onWebViewAjaxNetworkEvent(String eventInfo) {
        CoreInstance.getInstance().getStateTracker().onAjaxNetworkEvent(eventInfo);
    }

    public static void addNetworkEvent(ExchangeNetworkEvent event) {
        CoreInstance.getInstance().getEventLogger().addNetworkEvent(new NetworkEvent(event));
    }

    public static void logWarning(String tag, String warning, boolean relatedToFragment) {
        Logger.warn(tag, warning);
    }

    // for native crash
    public static void uploadNativeCrash(SendBundleInfo info, boolean withFragments) {
        Jalvibex.uploadNativeCrash2(info, withFragments);
    }

    public static void stop(boolean releaseAllResources) {
        Jalvibex.pauseRecording(releaseAllResources);
    }

    public static int getMaxNetworkBodySize() {
        return CoreInstance.getInstance().getMaxDataSize();
    }

    public static JSONObject toJsonObject(LaunchOptions options) {
        return options.toJsonObject();
    }

    public static boolean canRestoreFrom(JSONObject jsonObject) {
        return LaunchOptions.canRestoreFrom(jsonObject);
    }

    public static LaunchOptions restoreLaunchOptionsFromJsonObject(JSONObject jsonObject) {
        return LaunchOptions.fromJsonObject(jsonObject);
    }

    private static String getReportInfoRaw(Report report, String parentFolderPath) {
        final StringBuilder builder = new StringBuilder();
        builder.append(parentFolderPath).append('|');
        builder.append(report.getType()).append('|');
        builder.append(report.getSeverity().getIntValue());
        return builder.toString();
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public static Future<ArrayList<CustomAttachment>> startGetAttachments(Report report, String parentFolderPath, ReportAttachmentsProvider attachmentsProvider) {
        try {
            final SettableFuture<ArrayList<CustomAttachment>> future;
            // The future is published before the provider is called, so a provider that calls
            // setAttachments synchronously from inside getAttachments already finds it in place.
            synchronized (sAttachmentsSetFutureSyncObject) {
                future = sAttachmentsSetFuture = new SettableFuture<>();
            }
            attachmentsProvider.getAttachments(report);
            return future;
        } catch (Exception ex) {
            Logger.error(sLogTag, "Failed to prepare attachments", ex);
        }
        return null;
    }

    // startGetAttachments must have run first so that a stored future exists to receive the list;
    // the lock keeps this read consistent with a concurrent start replacing the field.
    public static void setAttachments(ArrayList<CustomAttachment> attachments) {
        synchronized (sAttachmentsSetFutureSyncObject) {
            sAttachmentsSetFuture.set(attachments);
        }
    }

    public static void setAttachmentsAsync(boolean isAsync) {
        sAreAsyncAttachments = isAsync;
    }

    public static boolean areAttachmentsAsync() {
        return sAreAsyncAttachments;
    }

    private JalvibexInternalAdapter() {}
}
