/*
 * Static logging facade that writes to Android Log only while enabled is true. Warnings, errors
 * and flushed info messages are also built into an InternalLogEvent, tagged with the current
 * bundle id, and handed to the core's event recorder whatever enabled is. The static initializer
 * registers a Logger listener, so Logger calls with a throwable go to logError and all others go
 * to logInfo. reportError is the shared error path: it skips UnknownHostException and turns any
 * Exception or OutOfMemoryError into a null result.
 */
package com.jalvibex.library;

import android.util.Log;

import com.jalvibex.library.data.CompositeVideoInfo;
import com.jalvibex.library.data.CrashInfo;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.serverapi.data.event.InternalLogEvent;
import com.jalvibex.library.serverapi.data.event.LogEvent;

import java.net.UnknownHostException;
import java.util.concurrent.ConcurrentHashMap;

public abstract class JalvibexLog {

    /**
     * Gates only the Android Log output. Recording to the event recorder never checks this flag.
     */
    public static boolean enabled;
    private static final ConcurrentHashMap<String, InternalLogEvent> logCache;

    //region - Initialization -
    static {
        enabled = false;
        logCache = new ConcurrentHashMap<>();
        // Logger messages without a throwable reach only logInfo, which never reports, so they are
        // printed at most and never recorded.
        Logger.setListener((tag, msg, t) -> {
            if(t != null) {
                logError(tag, msg, t);
            } else {
                logInfo(tag, msg);
            }
        });
    }
    //endregion

    //region - Logging -
    public static void logInfo(String tag, String message) {
        if(enabled) {
            Log.i(tag, message);
        }
    }

    @SuppressWarnings("all")
    public static void logInfoAndReport(String tag, String message, boolean flush) {
        logInfo(tag, message);
        // Info messages are recorded only on request, at Info level.
        if (flush) {
            CompositeVideoInfo compositeInfo = JalvibexCore.getInstance().getCompositeVideoInfo();
            // Falls back to "unknown" while the core has no composite video info yet.
            String bundleId = compositeInfo == null ? "unknown" : compositeInfo.getBundleId();
            InternalLogEvent event = (InternalLogEvent)new InternalLogEvent()
                    .withBundleId(bundleId)
                    .withSource(LogEvent.LogSource.Internal)
                    .withLevel(JalvibexLogLevel.Info.getIntValue())
                    .withMessage(StringUtils.format2("{0}: {1}", tag, message));

            JalvibexCore.getInstance().getEventRecorder().addInternalLogEvent(event);
        }
    }

    public static void logDebug(String tag, String message) {
        if (enabled) Log.d(tag, message);
    }

    /**
     * Unlike logInfo, every warning is recorded. This method has no try/catch, so a failure while
     * building or recording the event reaches the caller.
     */
    public static void logWarning(String tag, String message) {
        if (enabled) Log.w(tag, message);

        CompositeVideoInfo compositeInfo = JalvibexCore.getInstance().getCompositeVideoInfo();
        String bundleId = compositeInfo == null ? "unknown" : compositeInfo.getBundleId();
        InternalLogEvent event = (InternalLogEvent)new InternalLogEvent()
                .withBundleId(bundleId)
                .withSource(LogEvent.LogSource.Internal)
                .withLevel(JalvibexLogLevel.Warning.getIntValue())
                .withMessage(StringUtils.format2("{0}: {1}", tag, message));
        JalvibexCore.getInstance().getEventRecorder().addInternalLogEvent(event);
    }

    /**
     * Same as reportError with a null trace hash.
     */
    public static InternalLogEvent logError(String tag, String message, Throwable t) {
        return reportError(tag, message, t, null);
    }

    @SuppressWarnings("all")
    public static InternalLogEvent reportError(String tag, String message, Throwable t, String traceHash) {
        try {
            if (enabled) {
                if (t == null) {
                    Log.e(tag, message);
                } else {
                    Log.e(tag, message, t);
                }
            }

            // The error still reaches Android Log above, but it is not recorded.
            if (t instanceof UnknownHostException) {
                return null; // do not report UnknownHostExceptions.
            }

            String msg;

            if (t == null) {
                msg = StringUtils.format2("{0}: {1}", tag, message);
            } else {
                // A throwable's CrashInfo, built with the optional traceHash, is appended to the
                // message through its string form.
                CrashInfo info = CrashInfo.getForInternalLog(t, traceHash);
                msg = StringUtils.format2("{0}: {1}. Throwable: {2}", tag, message, info);
            }

            CompositeVideoInfo compositeInfo = JalvibexCore.getInstance().getCompositeVideoInfo();
            String bundleId = compositeInfo == null ? "unknown" : compositeInfo.getBundleId();
            InternalLogEvent logEvent = (InternalLogEvent)new InternalLogEvent()
                    .withBundleId(bundleId)
                    .withSource(LogEvent.LogSource.Internal)
                    .withLevel(JalvibexLogLevel.Error.getIntValue())
                    .withMessage(msg);
            JalvibexCore.getInstance().getEventRecorder().addInternalLogEvent(logEvent);
            return logEvent;
        } catch (Exception ignored) {
            return null;
        } catch (OutOfMemoryError ignored) {
            return null;
        }
    }

    //endregion
}
