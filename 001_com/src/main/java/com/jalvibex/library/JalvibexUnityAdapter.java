/*
 * Receives static calls from Unity script code, turns their string or JSON arguments into Java
 * values and forwards them to JalvibexInternal, mostly one call per method. Outbound messages use
 * a UnitySendMessage method that is looked up by reflection once and then cached. Attachments use
 * a two-step handshake: startGetAttachments stores a fresh future and asks Unity to prepare files,
 * and Unity later completes that same future through setAttachments. Frame calls are passed to the
 * primary source of ScreenCaptureManager. Pointer-based frames have their timestamps shifted by
 * the offset that setInitialTimestampMs records, so that call is expected before those frames
 * arrive.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.graphics.Rect;

import com.jalvibex.library.attachment.CustomAttachment;
import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.data.JalvibexAppearance;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.lifecycle.LifecycleEventListener;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.screencapture.ScreenCaptureManager;
import com.jalvibex.library.serverapi.data.event.TraceEvent;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Static bridge between Unity script calls and JalvibexInternal. Values arrive as strings or JSON
 * text. Callbacks go back to Unity through UnitySendMessage on the game object "bgs_gameObject",
 * found by reflection.
 */
public class JalvibexUnityAdapter {
    private static final String sLogTag = "JalvibexUnityAdapter";
    private static final boolean sIsVerbose = false;
    /**
     * Holds the latest value of each trace whose name starts with "___", keyed by the name without
     * the prefix. All reads and writes lock on the map itself.
     */
    private static final HashMap<String, TraceEvent> sSystemTracesMap = new HashMap<>();

    /**
     * Shared scratch holder. Every use holds its lock and copies the value out before leaving the
     * block, so the JalvibexInternal call runs outside the lock.
     */
    private static final ValueHolder mValueHolder = new ValueHolder();

    /**
     * Guards sAttachmentsSetFuture, so a reply from Unity always meets a fully assigned future.
     */
    private static final Object sAttachmentsSetFutureSyncObject = new Object();
    /**
     * Holds only the most recent request. A new startGetAttachments replaces it, so setAttachments
     * completes only the latest future.
     */
    private static AttachmentsFuture sAttachmentsSetFuture;

    /**
     * Unity-side start time paired with sInitialAndroidTimestamp. Both stay 0 until
     * setInitialTimestampMs runs, so before that call frame timestamps pass through unchanged (0 +
     * (t - 0) = t).
     */
    private static long sInitialUnityTimestamp;
    private static long sInitialAndroidTimestamp;

    /**
     * The width and height are stored only when onNewFrame is called with a zero frame pointer.
     */
    private static int sFrameWidth;
    private static int sFrameHeight;

    /**
     * Both caches are filled lazily without a lock. Concurrent first calls may each do the lookup
     * and store an equivalent result, and volatile makes the stored reference visible to other
     * threads.
     */
    private static volatile Class sUnityPlayerClass;
    private static volatile Method sSendMessageMethod;

    private static final String VALUE_NAME = "value";

    // Set once the lifecycle listener has been registered from launch
    private static boolean isLifecycleListenerAttached;

    /**
     * Registers a single listener for the process. Each lifecycle event is sent to Unity's
     * "LifecycleEvent" handler as the decimal string of its int value. Reflection failures are
     * only logged, so the app keeps running without Unity callbacks.
     */
    private static void attachLifecycleEventListener(){
        if (isLifecycleListenerAttached){
            return;
        }

        isLifecycleListenerAttached = true;

        JalvibexInternal.setLifecycleEventsListener(new LifecycleEventListener() {
            @Override
            public void onEvent(final LifecycleEventTypes lifecycleEventTypes) {
                try {
                    // UnitySendMessage is static, so invoke ignores the class object passed as its
                    // receiver argument.
                    getSendMessageMethod().invoke(getUnityPlayerClass(),
                            "bgs_gameObject",
                            "LifecycleEvent",
                            String.valueOf(lifecycleEventTypes.getIntValue()));
                } catch (Exception ex) {
                    Logger.logError(sLogTag, "Failed to call LifecycleEvent method", ex);
                }
            }
        });
    }

    public static int getFrameWidth(){
        return sFrameWidth;
    }

    public static int getFrameHeight(){
        return sFrameHeight;
    }

    /**
     * Tells Unity that recording started, sending the flag as the string "true" or "false".
     */
    public static void onRecordingStarted(final boolean isMediaProjectionEnabled) {
        try {
            getSendMessageMethod().invoke(getUnityPlayerClass(),
                    "bgs_gameObject",
                    "JalvibexOnRecordingStarted",
                    String.valueOf(isMediaProjectionEnabled));
        } catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to call JalvibexOnRecordingStarted method", ex);
        }
    }

    public static void launch(Activity activity,
                              String appToken,
                              String jsonOptions) {

        // Registers the listener before JalvibexInternal.launch runs, so the listener is already
        // in place when launch starts.
        attachLifecycleEventListener();

        // Null or unparsable options reach JalvibexInternal as a null map.
        JalvibexInternal.launch(activity, appToken, getMap(jsonOptions));
    }

    public static void showReportDialog(final String summary,
                                        final String description,
                                        final int severity) {
        showReportDialog(summary, description, severity, null);
    }

    public static void showReportDialog(final String summary,
                                        final String description,
                                        final int severity,
                                        final String[] labels){
        // Copies the array into a mutable list, so the caller's array is not shared. A null array
        // stays null rather than becoming an empty list.
        final ArrayList<String> labelsList = labels != null ? new ArrayList<>(Arrays.asList(labels))
                : null;
        JalvibexInternal.showReportDialog(summary,
                description,
                IssueSeverity.fromIntValue(severity),
                labelsList);
    }

    public static void event(final String name, final String jsonOptions) {
        JalvibexInternal.event(name, getMap(jsonOptions));
    }

    public static void upload(final String summary,
                              final String description,
                              final int severity) {
        upload(summary, description, severity, null);
    }
    public static void upload(final String summary,
                              final String description,
                              final int severity,
                              final String[] labels){
        final ArrayList<String> labelsList = labels != null ? new ArrayList<>(Arrays.asList(labels)) : null;
        JalvibexInternal.upload(summary,
                description,
                IssueSeverity.fromIntValue(severity),
                labelsList);
    }

    public static void log(String message, int level) {
        JalvibexInternal.log(message, JalvibexLogLevel.fromIntValue(level));
    }

    /**
     * The value arrives wrapped as JSON, for example {"value":42}, and the attribute is set to 42.
     * If parsing fails or the "value" key is absent, nothing is set and the old attribute is left
     * as it was.
     */
    public static void setAttribute(String key, String value) {
        Object valueObject = null;
        boolean isOk;

        // mValueHolder is shared by every caller, so the parse and the copy-out must happen under
        // one lock. The JalvibexInternal call runs afterwards, outside the lock.
        synchronized (mValueHolder) {
            isOk = getValue(value, mValueHolder);
            if (isOk) {
                valueObject = mValueHolder.value;
            }
        }

        if (isOk) {
            JalvibexInternal.setAttribute(key, valueObject);
        }
    }

    public static void clearAttribute(String key) {
        JalvibexInternal.clearAttribute(key);
    }

    public static void clearAllAttributes() {
        JalvibexInternal.clearAllAttributes();
    }

    /**
     * Returns the attribute wrapped the same way it arrives, as {"value":...}. The result is null
     * when the attribute is null or cannot be serialized.
     */
    public static String getAttribute(String key) {
        return getJsonString(JalvibexInternal.getAttribute(key));
    }

    public static void setEmail(String email) {
        JalvibexInternal.setEmail(email);
    }

    public static String getEmail() {
        return JalvibexInternal.getEmail();
    }

    public static void pause() {
        JalvibexInternal.pause();
    }

    public static void resume() {
        JalvibexInternal.resume();
    }

    /**
     * Parses the value the same way setAttribute does and drops the trace when parsing fails.
     */
    public static void trace(String eventName, String jsonValue) {
        Object valueObject = null;
        boolean isOk;

        synchronized (mValueHolder) {
            isOk = getValue(jsonValue, mValueHolder);
            if (isOk) {
                valueObject = mValueHolder.value;
            }
        }

        if (isOk) {
            JalvibexInternal.trace(eventName, valueObject);
            // System traces carry a "___" prefix and are also kept in the local map
            if (eventName != null
                    && eventName.startsWith("___")
                    && eventName.length() > 3) {
                synchronized (sSystemTracesMap) {
                    // Each call replaces the earlier entry for the same name, so the map keeps
                    // only the last value.
                    sSystemTracesMap.put(eventName.substring(3),
                            new TraceEvent().withValue(valueObject));
                }
            }
        }
    }

    /**
     * Returns a copy of the map taken at the time of the call.
     */
    public static HashMap<String, TraceEvent> getEventsState() {
        synchronized (sSystemTracesMap) {
            return new HashMap<>(sSystemTracesMap);
        }
    }

    public static void showFeedbackActivity() {
        JalvibexInternal.showFeedbackActivity(null);
    }

    public static void setDefaultFeedbackGreeting(String greeting) {
        JalvibexInternal.setDefaultFeedbackGreeting(greeting);
    }

    public static void logException(CrashInfo.ExceptionInfo info,
                                    boolean handled) {
        // Both overloads pass true as the third argument. This one passes no labels.
        JalvibexInternal.logExceptionInfo(info, handled, true, null);
    }

    public static void logException(CrashInfo.ExceptionInfo info,
                                    boolean handled,
                                    final String[] labels) {
        final ArrayList<String> labelsList = labels != null ? new ArrayList<>(Arrays.asList(labels)) : null;
        JalvibexInternal.logExceptionInfo(info, handled, true, labelsList);
    }

    public static void throwException() {
        CrashTestHelper.triggerCrash();
    }

    public static void addSecureRectangle(Rect rect) {
        JalvibexInternal.addSecureRectangle(rect);
    }

    public static void removeAllSecureRectangles() {
        JalvibexInternal.removeAllSecureRectangles();
    }

    public static void removeSecureRectangle(Rect rect) {
        JalvibexInternal.removeSecureRectangle(rect);
    }

    public static ArrayList<Rect> getAllSecureRectangles() {
        return JalvibexInternal.getAllSecureRectangles();
    }

    public static void stop() {
        JalvibexInternal.stop();
    }

    public static void relaunch(String jsonOptions) {
        JalvibexInternal.relaunch(getMap(jsonOptions));
    }

    /**
     * The buffer and the timestamp are forwarded unchanged. Only the pointer overload converts the
     * timestamp.
     */
    public static void onNewFrame(final ByteBuffer buffer,
                                  final int width,
                                  final int height,
                                  final int pixelStride,
                                  final long startToFormTimestamp) {
        final FrameListener primarySource = ScreenCaptureManager.getInstance().getPrimarySource();
        if (primarySource != null){
            primarySource.onNewFrame(buffer, width, height, pixelStride, startToFormTimestamp);
        }
    }

    /**
     * A zero pointer is a size report only: it records width and height and draws nothing. Any
     * other pointer is treated as a frame.
     */
    public static void onNewFrame(final long frameBufferPointer,
                                  final int width,
                                  final int height,
                                  final long startToFormTimestamp,
                                  final boolean doAllOnUiThread) {
        if (frameBufferPointer == 0){
            sFrameWidth = width;
            sFrameHeight = height;
        } else {
            // Convert the Unity timestamp to the Android clock
            final long javaSideTimestamp = sInitialAndroidTimestamp + (startToFormTimestamp - sInitialUnityTimestamp);

            final FrameListener primarySource = ScreenCaptureManager.getInstance().getPrimarySource();
            if (primarySource != null){
                primarySource.onNewFrame(frameBufferPointer, width, height, javaSideTimestamp, doAllOnUiThread);
            }
        }
    }

    public static void onNewFrame(){
        final FrameListener primarySource = ScreenCaptureManager.getInstance().getPrimarySource();
        if (primarySource != null){
            primarySource.onNewFrame();
        }
    }

    /**
     * Records both clocks at the same moment, so later Unity timestamps can be rebased by their
     * difference. Calling this again resets the offset.
     */
    public static void setInitialTimestampMs(final long initialTimestampMs) {
        sInitialUnityTimestamp = initialTimestampMs;

        sInitialAndroidTimestamp = System.currentTimeMillis();
    }

    /**
     * Returns false when no primary source is registered, as well as when it is disabled.
     */
    public static boolean isReadyForNewGlFrame() {
        final FrameListener primarySource = ScreenCaptureManager.getInstance().getPrimarySource();
        return primarySource != null && primarySource.isEnabled();
    }

    public static String getDeviceId() {
        return JalvibexInternal.getDeviceId();
    }

    /**
     * Creates the future before messaging Unity, so a reply that arrives quickly finds it in
     * place. The message payload is "folder|type|severity". Returns null if the reflective call
     * fails; a null report also throws inside getReportInfoRaw and ends up on the same path.
     */
    public static Future<ArrayList<CustomAttachment>> startGetAttachments(final Report report,
                                                                          final String parentFolderPath) {
        try {
            final AttachmentsFuture future;
            synchronized (sAttachmentsSetFutureSyncObject) {
                 // The local copy keeps the returned future stable even if another call replaces
                 // the shared field right after the lock is released.
                 future = sAttachmentsSetFuture = new AttachmentsFuture();
            }

            getSendMessageMethod().invoke(getUnityPlayerClass(),
                    "bgs_gameObject",
                    "JalvibexPrepareAttachments",
                    getReportInfoRaw(report, parentFolderPath));

            return future;
        } catch (Exception ex) {
            Logger.logError(sLogTag, "Failed to prepare attachments", ex);
            return null;
        }
    }

    /**
     * Called from Unity after JalvibexPrepareAttachments. It completes the latest pending future
     * and is ignored when no request was ever started.
     */
    public static void setAttachments(ArrayList<CustomAttachment> attachments) {
        synchronized (sAttachmentsSetFutureSyncObject) {
            if (sAttachmentsSetFuture != null) {
                sAttachmentsSetFuture.set(attachments);
            }
        }
    }

    /**
        Can be null
     */

    public static JalvibexAppearance getAppearance() {
        return JalvibexCore.getInstance().getAppearance();
    }

    /**
     * Builds a pipe-separated string, for example a folder "/tmp/a", a type X and severity value 2
     * give "/tmp/a|X|2". A null folder is appended as the text "null".
     */
    private static String getReportInfoRaw(final Report report, final String parentFolderPath) {
        final StringBuilder sb = new StringBuilder();
        sb.append(parentFolderPath);
        sb.append('|');
        sb.append(report.getType());
        sb.append('|');
        sb.append(report.getSeverity().getIntValue());
        return sb.toString();
    }

    /**
     * Wraps the value under the "value" key after converting it with JsonUtils.toJsonValue.
     */
    private static String getJsonString(final Object value) {
        if (value == null) {
            return null;
        } else {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put(VALUE_NAME, JsonUtils.toJsonValue(value));
                return jsonObject.toString();
            } catch (Exception ex) {
                Logger.logError(sLogTag, "Can't serialize value: " + value.toString(), ex);
                return null;
            }
        }
    }

    /**
     * Returns true only after storing a value in the holder. On false the holder is left
     * untouched, so callers must not read it then.
     */
    private static boolean getValue(final String jsonString, final ValueHolder holder) {
        if (jsonString == null) {
            return false;
        } else {
            // Fast path for JSONObject containing Array or Object
            if (jsonString.startsWith("{\"" + VALUE_NAME + "\":")
                    && jsonString.length() > 10) {
                final char ch = jsonString.charAt(9);
                if (ch == '[' || ch == '{') {
                    // Removes the last character, taken to be the outer closing brace, and keeps
                    // the nested JSON as raw text. For example, {"value":[1,2]} stores the String
                    // "[1,2]" without parsing it. A space after the colon makes the input skip
                    // this path.
                    holder.value = jsonString.substring(9, jsonString.length() - 1);
                    return true;
                }
            }

            // Standard path
            try {
                // Scalars, and containers the fast path missed, are fully parsed here, so
                // holder.value becomes an org.json value rather than raw text.
                JSONObject jsonObject = new JSONObject(jsonString);
                if (!jsonObject.has(VALUE_NAME)) {
                    Logger.logWarning(sLogTag, "Can't deserialize value: " + jsonString);
                    return false;
                } else {
                    holder.value = jsonObject.get(VALUE_NAME);
                    return true;
                }
            } catch (Exception ex) {
                Logger.logError(sLogTag, "Can't deserialize value: " + jsonString, ex);
                return false;
            }
        }
    }

    /**
     * Returns null both for null input and for text that does not parse, so callers cannot tell
     * these apart. The parsed object is turned into a HashMap by JsonUtils.toMap.
     */
    private static HashMap<String, Object> getMap(final String jsonString) {
        if (jsonString == null) {
            return null;
        } else {
            try {
                JSONObject jsonObject = new JSONObject(jsonString);
                return JsonUtils.toMap(jsonObject);
            } catch (Exception ex) {
                Logger.logError(sLogTag, "Failed to parse launch options: " + jsonString, ex);
                return null;
            }
        }
    }

    private static Class getUnityPlayerClass() throws ClassNotFoundException {
        if (sUnityPlayerClass == null) {
            sUnityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
        }
        return sUnityPlayerClass;
    }

    private static Method getSendMessageMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (sSendMessageMethod == null) {
            sSendMessageMethod = getUnityPlayerClass().getDeclaredMethod(
                    "UnitySendMessage",
                    String.class,
                    String.class,
                    String.class);
        }
        return sSendMessageMethod;
    }

    /**
     * The class has only static members, so the private constructor blocks instantiation.
     */
    private JalvibexUnityAdapter() { }
}
