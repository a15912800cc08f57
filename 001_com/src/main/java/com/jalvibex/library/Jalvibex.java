/*
 * A static facade for the SDK that forwards every call, with its arguments unchanged, to the
 * static method of the same name on JalvibexInternal, and returns that method's result where there
 * is one. It keeps no state of its own, so any launch-before-use ordering, threading rule or null
 * handling is decided in JalvibexInternal. The nested Override and Option classes hold only string
 * constants for callers to use, for example as keys of the options HashMap that launch and
 * relaunch accept. The methods fall into groups: starting and stopping the SDK, reporting and
 * feedback, network-logging hooks, masking of secure screen areas, and user metadata.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.webkit.WebView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.jalvibex.library.attachment.ExtendedReport;
import com.jalvibex.library.attachment.ReportAttachmentsProvider;
import com.jalvibex.library.data.AdditionalDataCapture;
import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.data.CollectedDataDeletionEventListener;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.contracts.internal.reporting.ReportingSource.ReportingTriggerType;
import com.jalvibex.library.data.SendBundleInfo;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.feedback.OnNewFeedbackListener;
import com.jalvibex.library.lifecycle.LifecycleEventListener;
import com.jalvibex.library.logs.LogFilter;
import com.jalvibex.library.network.NetworkEventFilter;
import com.jalvibex.library.send.ReportFieldsFilter;
import com.squareup.picasso.OkHttp3Downloader;

import io.ktor.client.HttpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Jalvibex is the main sdk class providing
 * {@link Jalvibex#launch(Application, String)} method.
 *
 * Its static methods delegate to {@link JalvibexInternal}.
 */
public class Jalvibex {

    /**
     * Holds one key constant whose string value is not the constant name, so code that looks the
     * key up must use the constant or its exact value.
     */
    public static class Override {
        public static final String AttachmentOverrideLabels = "BGS_REPORT_OVERRIDE_LABELS";
    }

    /**
     * Each key is matched by its string value, not by the constant name, so editing a value
     * changes which entry any options map or stored option is read from.
     */
    public static class Option {
        public static final String MaxRecordingTime = "MaxRecordingTime";
        /**
         * The value ends in "Report", not "Trigger", so a map literal typed from the constant name
         * would not match.
         */
        public static final String ShakeToTrigger = "ShakeToReport";
        public static final String ScreenshotToTrigger = "ScreenshotToTrigger";
        public static final String NotificationBarTrigger = "NotificationBarTrigger";
        public static final String CrashReport = "CrashReport";
        public static final String NdkCrashReport = "NdkCrashReport";
        public static final String VideoEnabled = "VideoEnabled";
        public static final String DetectAppExit = "DetectAppExit";
        /**
         * Deprecated keys stay public, so removing them breaks callers that still compile against
         * them.
         */
        @Deprecated
        public static final String UseSdCard = "UseSdCard";
        public static final String LogLevel = "LogLevel";
        public static final String CaptureLogs  = "CaptureLogs";
        public static final String MonitorNetwork = "MonitorNetwork";
        /**
         * This value is lower camel case and unlike the constant name, so "MaxNetworkBodySize" as
         * a literal key is a different key.
         */
        public static final String MaxNetworkBodySize = "bodySizeLimit";
        public static final String ServiceMode = "ServiceMode";
        @Deprecated
        public static final String ExtendedVideoMode = "ExtendedVideoMode";
        public static final String VideoMode = "VideoMode";
        public static final String VideoQuality = "VideoQuality";

        public static final String VideoScale = "VideoScale";
        @Deprecated
        public static final String MaxDataSize = "MaxDataSize";
        public static final String FrameRate = "FrameRate";
        public static final String WifiOnlyUpload = "WifiOnlyUpload";
        /**
         * These three keys carry a "Jalvibex" prefix that the constant names lack.
         */
        public static final String ReportPrioritySelector = "JalvibexReportPrioritySelector";
        public static final String DefaultCrashPriority = "JalvibexDefaultCrashPriority";
        public static final String DefaultBugPriority = "JalvibexDefaultBugPriority";
        public static final String ScreenshotEnabled = "ScreenshotEnabled";
        public static final String ViewHierarchyEnabled = "ViewHierarchyEnabled";
        public static final String RecordHttpBodyWithoutType = "RecordHttpBodyWithoutType";
        public static final String CaptureDeviceAndNetworkNames = "CaptureDeviceAndNetworkNames";
        public static final String HandleAnr = "HandleAnr";
        public static final String RememberUserDecisionForScreenCapture = "RememberUserDecisionForScreenCapture";
        public static final String ReportSummaryRequired = "ReportSummaryRequired";
        public static final String ReportDescriptionRequired = "ReportDescriptionRequired";
        public static final String ReportEmailRequired = "ReportEmailRequired";
        public static final String ReportLabelsEnabled = "ReportLabelsEnabled";
        public static final String ReportLabelsRequired = "ReportLabelsRequired";
        public static final String DetectAppLaunchCrash = "DetectAppLaunchCrash";
        /**
         * The value drops "Video" from the constant name, so only "SkipFramesOnScroll" matches
         * this option.
         */
        public static final String SkipVideoFramesOnScroll = "SkipFramesOnScroll";

        /**
         * Package-private, so only code in com.jalvibex.library can name these constants. A map can
         * still hold the same literal key.
         */
        static final String FallbackVideoMode = "FallbackVideoMode";
        static final String AnrIgnoreDebugger = "AnrIgnoreDebugger";
    }

    /**
     * The launch overloads do no checking of their own. Null tokens, options or hosts reach
     * JalvibexInternal exactly as given.
     */
    public static void launch(Application application, String appToken, HashMap<String, Object> options) {
        // The caller keeps its own reference to this map, and this layer neither reads nor copies
        // it.
        JalvibexInternal.launch(application, appToken, options);
    }

    public static void launch(Application application, String appToken) {
        // Takes no options argument, so any defaults are decided in JalvibexInternal.
        JalvibexInternal.launch(application, appToken);
    }

    /**
     * Takes the typed LaunchOptions form rather than a raw map; JalvibexInternalAdapter can turn
     * that type into JSON and rebuild it.
     */
    public static void launch(Application application, String appToken, LaunchOptions options) {
        JalvibexInternal.launch(application, appToken, options);
    }

    /**
     * These two overloads take an Activity instead of the Application; what is derived from it is
     * up to JalvibexInternal.
     */
    public static void launch(Activity activity, String appToken) {
        JalvibexInternal.launch(activity, appToken);
    }

    public static void launch(Activity activity, String appToken, HashMap<String, Object> options) {
        JalvibexInternal.launch(activity, appToken, options);
    }

    public static void showFeedbackActivity(Context context) {
        JalvibexInternal.showFeedbackActivity(context);
    }

    public static void setOnNewFeedbackListener(OnNewFeedbackListener listener) {
        JalvibexInternal.setOnNewFeedbackListener(listener);
    }

    public static void setDefaultFeedbackGreeting(String text) {
        JalvibexInternal.setDefaultFeedbackGreeting(text);
    }

    public static JalvibexAppearance getAppearance() { return JalvibexInternal.getAppearance(); };

    /**
     * Callers should build from the returned builder. This layer only hands back what
     * JalvibexInternal returns.
     */
    public static OkHttpClient.Builder addNetworkLoggingToOkHttpBuilder(@NonNull OkHttpClient.Builder builder) {
        return JalvibexInternal.addNetworkLoggingToOkHttpBuilder(builder);
    }

    /**
     * Takes the older com.squareup.okhttp client class, separate from the okhttp3 builder above,
     * so both client generations have a hook.
     */
    public static void addNetworkLoggingToOkHttpClient(@NonNull com.squareup.okhttp.OkHttpClient client) {
        JalvibexInternal.addNetworkLoggingToOkHttpClient(client);
    }

    /**
     * Takes a Ktor HttpClient and returns nothing, so any effect happens on the passed client
     * itself.
     */
    public static void addNetworkLoggingToKtorHttpClient(@NonNull HttpClient client) {
        JalvibexInternal.addNetworkLoggingToKtorHttpClient(client);
    }

    /**
     * Returns JalvibexInternal's boolean result unchanged.
     */
    public static boolean addNetworkLoggingToPicassoDownloader(@NonNull OkHttp3Downloader downloader) {
        return JalvibexInternal.addNetworkLoggingToPicassoDownloader(downloader);
    }

    /**
     * The socket comes from JalvibexInternal using the given okhttp3 client, request and listener,
     * not from a call made on the client here.
     */
    public static WebSocket newOkHttpWrappedWebSocket(@NonNull OkHttpClient client, Request request, WebSocketListener listener) {
        return JalvibexInternal.newOkHttpWrappedWebSocket(client, request, listener);
    }

    /**
     * Has no level argument, so the level used is chosen in JalvibexInternal.
     */
    public static void log(String message) {
        JalvibexInternal.log(message);
    }

    public static void log(String message, JalvibexLogLevel level) {
        JalvibexInternal.log(message, level);
    }

    /**
     * The value is typed Object, so any value type reaches JalvibexInternal unconverted.
     */
    public static void trace(String traceName, Object value) {
        JalvibexInternal.trace(traceName, value);
    }

    public static void event(String eventName) {
        JalvibexInternal.event(eventName);
    }

    /**
     * Parameters arrive as a mutable HashMap and are handed on without copying.
     */
    public static void event(String eventName, HashMap<String, Object> params) {
        JalvibexInternal.event(eventName, params);
    }

    /**
     * Only this form passes an explicit time in milliseconds; the other two leave the timestamp to
     * JalvibexInternal.
     */
    public static void event(String eventName, HashMap<String, Object> params, long timeInMilliseconds) {
        JalvibexInternal.event(eventName, params, timeInMilliseconds);
    }

    public static void showReportDialog() {
        JalvibexInternal.showReportDialog();
    }

    /**
     * Prefills the dialog's summary, description and severity, and passes no labels.
     */
    public static void showReportDialog(String summary, String description, IssueSeverity severity) {
        JalvibexInternal.showReportDialog(summary, description, severity);
    }

    public static void showReportDialog(String summary, String description, IssueSeverity severity,
                                        @Nullable ArrayList<String> labels) {
        // Only this form accepts labels, and it marks them nullable.
        JalvibexInternal.showReportDialog(summary, description, severity, labels);
    }

    /**
     * Package-private. JalvibexInternalAdapter offers a public route to the same JalvibexInternal
     * call.
     */
    static void showReportDialog(ReportingTriggerType reportingTriggerType) {
        JalvibexInternal.showReportDialog(reportingTriggerType);
    }

    /**
     * Sends a report without showing the dialog and passes no labels.
     */
    public static void upload(String summary, String description, IssueSeverity severity) {
        JalvibexInternal.upload(summary, description, severity);
    }

    public static void upload(String summary, String description, IssueSeverity severity, ArrayList<String> labels) {
        JalvibexInternal.upload(summary, description, severity, labels);
    }

    /**
     * Only this form lets the caller choose whether video is included.
     */
    public static void upload(String summary, String description, IssueSeverity severity, ArrayList<String> labels, boolean includeVideo) {
        JalvibexInternal.upload(summary, description, severity, labels, includeVideo);
    }

    /**
     * Of the six logException forms, this one and the ExceptionLoggingOptions form are the ones
     * not marked deprecated.
     */
    public static void logException(Throwable exception) {
        JalvibexInternal.logException(exception);
    }

    @Deprecated
    public static void logException(final Throwable exception, String domain) {
        JalvibexInternal.logException(exception, domain);
    }

    @Deprecated
    public static void logException(final Throwable exception, @Nullable ArrayList<String> labels)  {
        JalvibexInternal.logException(exception, labels);
    }

    @Deprecated
    public static void logException(final Throwable exception, @Nullable ArrayList<String> labels, boolean includeVideo)  {
        JalvibexInternal.logException(exception, labels, includeVideo);
    }

    @Deprecated
    public static void logException(final Throwable exception, String domain, @Nullable ArrayList<String> labels, boolean includeVideo) {
        JalvibexInternal.logException(exception, domain, labels, includeVideo);
    }

    public static void logException(final Throwable exception, @Nullable final ExceptionLoggingOptions options) {
        // The options may be null, in which case JalvibexInternal chooses the defaults.
        JalvibexInternal.logException(exception, options);
    }

    public static void addSecureActivity(@NonNull String activityName) {
        // Activities are identified by a name string, so the same string must be passed to the
        // remove and query methods.
        JalvibexInternal.addSecureActivity(activityName);
    }

    public static void removeSecureActivity(@NonNull String activityName) {
        JalvibexInternal.removeSecureActivity(activityName);
    }

    public static boolean isSecureActivity(@NonNull String activityName) {
        return JalvibexInternal.isSecureActivity(activityName);
    }

    /**
     * Pause and resume state lives in JalvibexInternal; isResumed reads it there.
     */
    public static void pause() { JalvibexInternal.pause(); }

    public static void resume() { JalvibexInternal.resume(); }

    public static boolean isResumed() { return JalvibexInternal.isResumed(); };

    public static void onUncaughtException(Thread thread, Throwable throwable) {
        // The parameters match Thread.UncaughtExceptionHandler.uncaughtException, so an app's own
        // handler can pass its arguments straight through.
        JalvibexInternal.onUncaughtException(thread, throwable);
    }

    public static void addSecureRectangle(Rect rect) {
        // Rect is mutable, and the rectangle is passed by reference rather than copied here.
        JalvibexInternal.addSecureRectangle(rect);
    }

    public static void removeSecureRectangle(Rect rect) {
        JalvibexInternal.removeSecureRectangle(rect);
    }

    public static void removeAllSecureRectangles() {
        JalvibexInternal.removeAllSecureRectangles();
    }

    /**
     * Returns whatever list JalvibexInternal gives back.
     */
    public static ArrayList<Rect> getAllSecureRectangles() {
        return JalvibexInternal.getAllSecureRectangles();
    }

    public static void addSecureView(View view) {
        JalvibexInternal.addSecureView(view);
    }

    public static void addSecureView(Fragment fragment, @Nullable Activity activity) {
        // The activity is nullable, so only the fragment is guaranteed to be present.
        JalvibexInternal.addSecureView(fragment, activity);
    }

    public static void addSecureWebView(WebView webView) {
        JalvibexInternal.addSecureWebView(webView);
    }

    public static void setSecureRectsInternal(@Nullable List<Rect> rectList) {
        // The list is nullable and is handed over without copying.
        JalvibexInternal.setSecureRectsInternal(rectList);
    }

    public static void checkHierarchyInternal() {
        JalvibexInternal.checkHierarchyInternal();
    }

    public static void captureViewHierarchy() {
        JalvibexInternal.captureViewHierarchy();
    }

    public static boolean addSecureViews(@LayoutRes int layoutId, @NonNull Activity activity) {
        // Uses a layout resource id plus the activity and returns JalvibexInternal's boolean
        // result.
        return JalvibexInternal.addSecureViews(layoutId, activity);
    }

    public static void removeSecureView(View view) {
        JalvibexInternal.removeSecureView(view);
    }

    public static void setNetworkEventFilter(NetworkEventFilter filter) {
        JalvibexInternal.setNetworkEventFilter(filter);
    }

    public static void setLogFilter(LogFilter filter) {
        JalvibexInternal.setLogFilter(filter);
    }

    public static void setLifecycleEventsListener(LifecycleEventListener listener) {
        JalvibexInternal.setLifecycleEventsListener(listener);
    }

    public static void setAdditionalDataCapture(AdditionalDataCapture capturer) {
        JalvibexInternal.setAdditionalDataCapture(capturer);
    }

    public static void setEmail(String email) {
        JalvibexInternal.setEmail(email);
    }

    public static String getEmail() {
        return JalvibexInternal.getEmail();
    }

    public static void setAttribute(String key, Object value) {
        // Values are typed Object, so attribute types are not checked here; getAttribute returns
        // the same Object type.
        JalvibexInternal.setAttribute(key, value);
    }

    public static void clearAttribute(String key) {
        JalvibexInternal.clearAttribute(key);
    }

    public static Object getAttribute(String key) {
        return JalvibexInternal.getAttribute(key);
    }

    public static void clearAllAttributes() {
        JalvibexInternal.clearAllAttributes();
    }

    public static void setReportAttachmentsProvider(ReportAttachmentsProvider provider) {
        JalvibexInternal.setReportAttachmentsProvider(provider);
    }

    public static void stop() {
        // Takes no arguments; the package-private stopOnThisThread below takes a flag for
        // releasing all resources.
        JalvibexInternal.stop();
    }

    public static void deleteCollectedDataOnDevice(@Nullable CollectedDataDeletionEventListener deletionEventListener) {
        // The listener may be null.
        JalvibexInternal.deleteCollectedDataOnDevice(deletionEventListener);
    }

    public static void relaunch() {
        // The relaunch forms take no Application or token, so presumably they depend on an earlier
        // launch, which JalvibexInternal checks, if at all.
        JalvibexInternal.relaunch();
    }

    /**
     * This calls JalvibexInternal.getLaunched. JalvibexInternalAdapter.isLaunched calls
     * JalvibexInternal.isLaunched instead.
     */
    public static boolean getLaunched() {
        return JalvibexInternal.getLaunched();
    }

    public static void relaunch(LaunchOptions options) {
        JalvibexInternal.relaunch(options);
    }

    public static void relaunch(HashMap<String, Object> options) {
        JalvibexInternal.relaunch(options);
    }

    /**
     * Returns JalvibexInternal's string as is.
     */
    public static String getDeviceId() { return JalvibexInternal.getDeviceId(); }

    public static void createReport(ExtendedReportCreatedListener createdListener) {
        // The report is handed to the listener, not returned here; it can then be sent with
        // upload(ExtendedReport).
        JalvibexInternal.createReport(createdListener);
    }

    /**
     * Unlike the void upload forms, this returns JalvibexInternal's boolean result.
     */
    public static boolean upload(ExtendedReport report) {
        return JalvibexInternal.upload(report);
    }

    public static void resetVideoCapturePermissionDecision() {
        JalvibexInternal.resetVideoCapturePermissionDecision();
    }

    /**
     * This and the two package-private methods below are reachable from outside the package only
     * through JalvibexInternalAdapter, which calls JalvibexInternal directly.
     */
    static void onFeedbackActivityClosed() {
        JalvibexInternal.onFeedbackActivityClosed();
    }

    static void onSendBundleActivityResult(boolean sendSucceeded, SendBundleInfo sendBundleInfo) {
        // Carries the send result and bundle info back into JalvibexInternal.
        JalvibexInternal.onSendBundleActivityResult(sendSucceeded, sendBundleInfo);
    }

    public static void setReportFieldsFilter(ReportFieldsFilter filter) {
        JalvibexInternal.setReportFieldsFilter(filter);
    }

    static void stopOnThisThread(boolean releaseAllResources) {
        // JalvibexInternalAdapter.stop(boolean) reaches the same JalvibexInternal method.
        JalvibexInternal.stopOnThisThread(releaseAllResources);
    }

    /**
     * Has a single abstract method, so callers can supply a lambda to createReport.
     */
    public interface ExtendedReportCreatedListener {
        void onCreated(ExtendedReport report);
    }
}
