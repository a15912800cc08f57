/*
 * Connects a Unity game to Jalvibex in both directions. Calls from Unity arrive as strings, int
 * codes and JSON text and are converted to Java types before being forwarded. Calls back to Unity
 * go through a reflective call to UnityPlayer.UnitySendMessage, addressed to the game object
 * "bgs_gameObject". Single values travel as JSON of the form {"value": ...}, read by getValue and
 * written by getJsonString, while option maps arrive as JSON objects read by getMap. Attachment
 * collection is a two-step exchange: startGetAttachments stores a future and messages Unity, and
 * Unity later answers through setAttachments. For pointer frames, setInitialTimestampMs must run
 * first so that frame timestamps can be moved onto the Android clock.
 */
package com.jalvibex.library;

import android.app.Activity;
import android.graphics.Rect;

import com.jalvibex.library.attachment.CustomAttachment;
import com.jalvibex.library.attachment.Report;
import com.jalvibex.library.json.JsonConverter;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.data.IssueSeverity;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.lifecycle.LifecycleEventListener;
import com.jalvibex.library.lifecycle.LifecycleEventTypes;
import com.jalvibex.library.screencapture.ScreenCaptureController;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.Logger;
import com.jalvibex.library.util.MutableRef;
import com.jalvibex.library.util.SettableFuture;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Future;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class JalvibexUnityAdapter {
    private static final String sLogTag = JalvibexUnityAdapter.class.getSimpleName();
    private static final boolean sIsVerbose = false;

    /**
     * System traces keyed by name with the "___" prefix removed; getEventsState returns this map
     * itself, so callers see later puts from trace.
     */
    private static final HashMap<String, TraceEvent> sSystemTracesMap = new HashMap<>();

    private static final String VALUE_NAME = "value";
    /**
     * One shared slot that getValue fills for both setAttribute and trace; each caller holds its
     * monitor while filling and reading it, so two threads cannot mix their values.
     */
    private static final MutableRef<Object> mValueHolder = new MutableRef<>();

    private static final Object sAttachmentsSetFutureSyncObject = new Object();
    private static SettableFuture<ArrayList<CustomAttachment>> sAttachmentsSetFuture;

    /**
     * Together with sInitialAndroidTimestamp, this anchors Unity's frame clock to
     * System.currentTimeMillis; setInitialTimestampMs sets both fields.
     */
    private static long sInitialUnityTimestamp;
    private static long sInitialAndroidTimestamp;

    private static volatile Class sUnityPlayerClass;
    private static volatile Method sSendMessageMethod;

    /**
     * Checked and set only by attachLifecycleEventListener, so only the first launch registers the
     * listener and later launches skip it.
     */
    private static boolean isLifecycleListenerAttached = false;

    private static void attachLifecycleEventListener() {
        if (isLifecycleListenerAttached) {
            return;
        }

        isLifecycleListenerAttached = true;

        // Each lifecycle event is forwarded to Unity's "LifecycleEvent" handler as the event's int
        // value in text form; a reflection failure is logged and the event is dropped.
        Jalvibex.setLifecycleEventsListener(new LifecycleEventListener() {
            @Override
            public void onEvent(LifecycleEventTypes eventType) {
                try {
                    getSendMessageMethod().invoke(getUnityPlayerClass(),
                            "bgs_gameObject",
                            "LifecycleEvent",
                            String.valueOf(eventType.getIntValue()));
                } catch (Exception ex) {
                    Logger.error(sLogTag, "Failed to call LifecycleEvent method", ex);
                }
            }
        });
    }

    /**
     * Filled only by onNewFrame when it is called with a zero pointer, and read back through
     * getFrameWidth and getFrameHeight.
     */
    private static int sFrameWidth;
    private static int sFrameHeight;

    public static int getFrameWidth() {
        return sFrameWidth;
    }

    public static int getFrameHeight() {
        return sFrameHeight;
    }

    public static void onRecordingStarted(boolean isMediaProjectionEnabled) {
        try {
            // Tells Unity that recording began, passing the media-projection flag as the text
            // "true" or "false".
            getSendMessageMethod().invoke(getUnityPlayerClass(),
                    "bgs_gameObject",
                    "JalvibexOnRecordingStarted",
                    String.valueOf(isMediaProjectionEnabled));
        } catch (Exception ex) {
            Logger.error(sLogTag, "Failed to call JalvibexOnRecordingStarted method", ex);
        }
    }

    public static void launch(Activity activity, String appToken, String options) {
        attachLifecycleEventListener();
        // If the options text is null or is not a JSON object, getMap returns null and launch
        // receives null options.
        Jalvibex.launch(activity, appToken, getMap(options));
    }

    public static void showReportDialog(String summary, String description, int severity) {
        showReportDialog(summary, description, severity, null);
    }

    public static void showReportDialog(String summary, String description, int severity, String[] labels) {
        // A null labels array stays null; otherwise the array is copied into a new ArrayList. The
        // same pattern appears in upload and logException.
        ArrayList<String> issueLabels = null;
        if (labels != null) {
            issueLabels = new ArrayList<>(Arrays.asList(labels));
        }
        Jalvibex.showReportDialog(summary, description, IssueSeverity.fromIntValue(severity), issueLabels);
    }

    public static void event(String eventName, String params) {
        Jalvibex.event(eventName, getMap(params));
    }

    public static void upload(String summary, String description, int severity) {
        upload(summary, description, severity, null);
    }

    public static void upload(String summary, String description, int severity, String[] labels) {
        ArrayList<String> issueLabels = null;
        if (labels != null) {
            issueLabels = new ArrayList<>(Arrays.asList(labels));
        }
        Jalvibex.upload(summary, description, IssueSeverity.fromIntValue(severity), issueLabels);
    }

    public static void log(String message, int logLevel) {
        Jalvibex.log(message, JalvibexLogLevel.fromIntValue(logLevel));
    }

    public static void setAttribute(String name, String jsonValue) {
        boolean isValueOk;
        Object valueObj = null;
        synchronized (mValueHolder) {
            // getValue writes into the shared holder only when it returns true, so valueObj is
            // read only in that case; an unreadable value skips setAttribute entirely.
            if (isValueOk = getValue(jsonValue, mValueHolder)) {
                valueObj = mValueHolder.value;
            }
        }
        if (isValueOk) {
            Jalvibex.setAttribute(name, valueObj);
        }
    }

    public static void clearAttribute(String name) {
        Jalvibex.clearAttribute(name);
    }

    public static String getAttribute(String name) {
        // The result is wrapped as {"value": ...} by getJsonString, so Unity reads it with the
        // same shape it uses for setAttribute; a missing attribute yields null.
        return getJsonString(Jalvibex.getAttribute(name));
    }

    public static void setEmail(String email) {
        Jalvibex.setEmail(email);
    }

    public static String getEmail() {
        return Jalvibex.getEmail();
    }

    public static void pause() {
        Jalvibex.pause();
    }

    public static void resume() {
        Jalvibex.resume();
    }

    public static void trace(String traceName, String jsonValue) {
        boolean isValueOk;
        Object valueObj = null;
        synchronized (mValueHolder) {
            if (isValueOk = getValue(jsonValue, mValueHolder)) {
                valueObj = mValueHolder.value;
            }
        }

        if (isValueOk) {
            Jalvibex.trace(traceName, valueObj);
            // traces whose name starts with "___" are also kept as system traces
            if (traceName != null && traceName.startsWith("___") && traceName.length() > "___".length()) {
                sSystemTracesMap.put(traceName.substring("___".length()), new TraceEvent().withValue(valueObj));
            }
        }
    }

    public static HashMap<String, TraceEvent> getEventsState() {
        return sSystemTracesMap;
    }

    public static void showFeedbackActivity() {
        Jalvibex.showFeedbackActivity(null);
    }

    public static void setDefaultFeedbackGreeting(String greeting) {
        Jalvibex.setDefaultFeedbackGreeting(greeting);
    }

    public static void logException(CrashInfo.ExceptionInfo exceptionInfo, boolean handled) {
        Jalvibex.reportException(exceptionInfo, handled, true, null);
    }

    public static void logException(CrashInfo.ExceptionInfo exceptionInfo, boolean handled, String[] labels) {
        ArrayList<String> issueLabels = null;
        if (labels != null) {
            issueLabels = new ArrayList<>(Arrays.asList(labels));
        }
        Jalvibex.reportException(exceptionInfo, handled, true, issueLabels);
    }

    public static void throwException() {
        CrashTestHelper.triggerCrash();
    }

    public static void addSecureRectangle(Rect pixelRect) {
        Jalvibex.addSecureRectangle(pixelRect);
    }

    public static void removeAllSecureRectangles() {
        Jalvibex.removeAllSecureRectangles();
    }

    public static void removeSecureRectangle(Rect pixelRect) {
        Jalvibex.removeSecureRectangle(pixelRect);
    }

    public static ArrayList<Rect> getAllSecureRectangles() {
        return Jalvibex.getAllSecureRectangles();
    }

    public static void stop() {
        Jalvibex.stop();
    }

    public static void relaunch(String options) {
        Jalvibex.relaunch(getMap(options));
    }

    public static void onNewFrame(ByteBuffer byteBuffer, int width, int height, int pixelStride, long startToFormTimestamp) {
        ScreenCaptureController.getInstance().onNewBufferFrame(byteBuffer, width, height, pixelStride, startToFormTimestamp);
    }

    public static void onNewFrame(long frameBufferPointer, int width, int height, long startToFormTimestamp, boolean doAllOnUiThread) {
        // a zero pointer only reports the frame size
        if (frameBufferPointer == 0L) {
            sFrameWidth = width;
            sFrameHeight = height;
        } else {
            // For example, if setInitialTimestampMs received 1000 while the Android clock read
            // 50000, then a frame stamped 1250 becomes 50000 + (1250 - 1000) = 50250. If
            // setInitialTimestampMs was never called, both anchors are 0 and the stamp passes
            // through unchanged.
            long unityTimestamp = sInitialAndroidTimestamp + (startToFormTimestamp - sInitialUnityTimestamp);
            ScreenCaptureController.getInstance().onNewPointerFrame(frameBufferPointer, width, height, unityTimestamp, doAllOnUiThread);
        }
    }

    public static void onNewFrame() {
        ScreenCaptureController.getInstance().onNewFrame();
    }

    public static void setInitialTimestampMs(long timestamp) {
        sInitialUnityTimestamp = timestamp;
        // The Android time is taken at the moment of this call, so Unity should call it with its
        // own current time for the offset to line up.
        sInitialAndroidTimestamp = System.currentTimeMillis();
    }

    public static boolean isReadyForNewGlFrame() {
        return ScreenCaptureController.getInstance().isReadyForNewGlFrame();
    }

    public static String getDeviceId() {
        return Jalvibex.getDeviceId();
    }

    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    public static Future<ArrayList<CustomAttachment>> startGetAttachments(Report report, String parentFolderPath) {
        try {
            final SettableFuture<ArrayList<CustomAttachment>> future = new SettableFuture<>();
            synchronized (sAttachmentsSetFutureSyncObject) {
                sAttachmentsSetFuture = future;
            }

            // Unity answers later through setAttachments, which completes the future created
            // above; any failure here returns null.
            getSendMessageMethod().invoke(getUnityPlayerClass(),
                    "bgs_gameObject",
                    "JalvibexPrepareAttachments",
                    getReportInfoRaw(report, parentFolderPath));

            return future;
        } catch (Exception ex) {
            Logger.error(sLogTag, "Failed to prepare attachments", ex);
        }
        return null;
    }

    public static void setAttachments(ArrayList<CustomAttachment> attachments) {
        synchronized (sAttachmentsSetFutureSyncObject) {
            // startGetAttachments must have run first so that a stored future exists; only the
            // most recently stored future receives the list.
            sAttachmentsSetFuture.set(attachments);
        }
    }

    /**
     * Payload for "JalvibexPrepareAttachments", e.g. folder "/r/1" with severity value 2 gives
     * "/r/1|<type text>|2".
     */
    private static String getReportInfoRaw(Report report, String parentFolderPath) {
        final StringBuilder builder = new StringBuilder();
        builder.append(parentFolderPath).append('|');
        builder.append(report.getType()).append('|');
        builder.append(report.getSeverity().getIntValue());
        return builder.toString();
    }

    /**
     * Inverse of getValue: the value is converted by JsonConverter and placed under "value". A
     * null value, or a value that cannot be converted, yields null.
     */
    private static String getJsonString(Object value) {
        if (value == null) {
            return null;
        }

        try {
            JSONObject json = new JSONObject();
            json.put(VALUE_NAME, JsonConverter.toJsonValue(value));
            return json.toString();
        } catch (Exception ex) {
            Logger.error(sLogTag, "Can't serialize value: " + value.toString(), ex);
        }
        return null;
    }

    /**
     * Fills valueHolder and returns true on success. It returns false, leaving the holder
     * untouched, for null text, text that is not a JSON object, or a JSON object without a "value"
     * key.
     */
    private static boolean getValue(String jsonString, MutableRef<Object> valueHolder) {
        if (jsonString == null) {
            return false;
        }
        // arrays and objects are passed on as their raw JSON text
        if (jsonString.startsWith("{\"" + VALUE_NAME + "\":") && jsonString.length() > ("{\"" + VALUE_NAME + "\":").length() + 1) {
            char c = jsonString.charAt(("{\"" + VALUE_NAME + "\":").length());
            if (c == '[' || c == '{') {
                valueHolder.value = jsonString.substring(("{\"" + VALUE_NAME + "\":").length(), jsonString.length() - 1);
                return true;
            }
        }

        try {
            JSONObject json = new JSONObject(jsonString);
            if (!json.has(VALUE_NAME)) {
                Logger.warn(sLogTag, "Can't deserialize value: " + jsonString);
                return false;
            }
            // The value keeps the type that org.json produced, such as Integer, Double, String or
            // Boolean, or JSONObject.NULL for a JSON null.
            valueHolder.value = json.get(VALUE_NAME);
            return true;
        } catch (Exception ex) {
            Logger.error(sLogTag, "Can't deserialize value: " + jsonString, ex);
        }
        return false;
    }

    /**
     * Returns null both for null input and for text that JSONObject rejects; a parse failure is
     * also logged.
     */
    private static HashMap<String, Object> getMap(String jsonString) {
        try {
            if (jsonString == null) {
                return null;
            }
            JSONObject json = new JSONObject(jsonString);
            return JsonConverter.toMap(json);
        } catch (Exception ex) {
            Logger.error(sLogTag, "Failed to parse launch options: " + jsonString, ex);
        }
        return null;
    }

    /**
     * The class is looked up by name on first use and then cached. Without the Unity player on the
     * classpath this throws ClassNotFoundException, which every caller catches and logs.
     */
    private static Class getUnityPlayerClass() throws ClassNotFoundException {
        if (sUnityPlayerClass == null) {
            sUnityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
        }
        return sUnityPlayerClass;
    }

    private static Method getSendMessageMethod() throws ClassNotFoundException, NoSuchMethodException {
        if (sSendMessageMethod == null) {
            // The three String parameters are the game object name, the method name and the
            // message text, in the order used by every invoke call in this class.
            sSendMessageMethod = getUnityPlayerClass().getDeclaredMethod("UnitySendMessage", String.class, String.class, String.class);
        }
        return sSendMessageMethod;
    }

    private JalvibexUnityAdapter() {}
}
