/*
 * Static logging facade over logcat and the core's trace logger. Logcat output appears only when
 * the public debug flag is set. Info with a scope, warnings and exceptions are also queued as
 * InternalLogEvents, each carrying a bundle id, scope and level, whenever the core has composite
 * video info. infoChanged suppresses repeats per tag by remembering the last message in a
 * concurrent map.
 */
package com.jalvibex.library.util;

import android.util.Log;

import com.jalvibex.library.JalvibexCore;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.serverapi.data.event.InternalLogEvent;
import com.jalvibex.library.serverapi.data.event.LogEvent;
import com.jalvibex.library.serverapi.data.event.Scope;

import java.text.MessageFormat;
import java.util.concurrent.ConcurrentHashMap;

public class LogWrapper {

    /**
     * Controls logcat output only; recording into the trace logger does not depend on it.
     */
    public static boolean debug = false;

    /**
     * Last message logged per tag through infoChanged; entries are only added or replaced, never
     * removed.
     */
    private static final ConcurrentHashMap<String, String> sLastLogForTagMap = new ConcurrentHashMap<>();

    public static void infoChanged(String tag, String message) {
        String lastLog = sLastLogForTagMap.get(tag);
        // Logs only when the message differs from the last one for this tag, so a repeated status
        // is written once; the first message for a tag is compared with null.
        if (!ObjectUtils.equals(lastLog, message)) {
            sLastLogForTagMap.put(tag, message);

            info(tag, message);
        }
    }

    public static void info(String tag, String message) {
        if (debug) {
            Log.i(tag, message);
        }
    }

    public static void info(String tag, String message, Scope scope) {
        info(tag, message);

        // The event needs a bundle id from the composite video info, so nothing is recorded while
        // the core has none.
        if (JalvibexCore.getInstance().getCompositeVideoInfo() != null) {
            LogEvent internalLog =
                new InternalLogEvent()
                    .withBundleId(JalvibexCore.getInstance().getCompositeVideoInfo().getBundleId())
                    .withScope(scope)
                    .withLevel(JalvibexLogLevel.Info.getIntValue())
                    .withMessage(MessageFormat.format("{0}: {1}", tag, message));
            JalvibexCore.getInstance().getTraceLogger().addInternalLogEvent((InternalLogEvent) internalLog);
        }
    }

    public static void debug(String tag, String message) {
        if (debug) {
            Log.d(tag, message);
        }
    }

    public static void trace(String tag, String message) {
        if (debug) {
            Log.v(tag, message);
        }
    }

    public static void warn(String tag, String message) {
      // Defaults the scope to Fragment, as the short form of logException does.
      warn(tag, message, Scope.Fragment);
    }

    public static void warn(String tag, String message, Scope scope) {
        if (debug) {
            Log.w(tag, message);
        }

        if (JalvibexCore.getInstance().getCompositeVideoInfo() != null) {
            LogEvent internalLog
                =
                new InternalLogEvent()
                    .withBundleId(JalvibexCore.getInstance().getCompositeVideoInfo().getBundleId())
                    .withScope(scope)
                    .withLevel(JalvibexLogLevel.Warning.getIntValue())
                    .withMessage(MessageFormat.format("{0}: {1}", tag, message));
            JalvibexCore.getInstance().getTraceLogger().addInternalLogEvent((InternalLogEvent) internalLog);
        }
    }

    public static InternalLogEvent logException(String tag, String message, Throwable throwable) {
        return logException(tag, message, throwable, Scope.Fragment);
    }

    public static InternalLogEvent logException(String tag, String message, Throwable throwable, Scope scope) {
        if (debug) {
            if (throwable == null) {
                Log.e(tag, message);
            }
            else {
                Log.e(tag, message, throwable);
            }
        }

        String internalLogMessage;
        if (throwable == null) {
            internalLogMessage = MessageFormat.format("{0}: {1}", tag, message);
        }
        else {
            // Embeds the full stack trace text, giving "tag: message. Throwable: <trace>".
            internalLogMessage = MessageFormat.format(
                "{0}: {1}. Throwable: {2}",
                tag,
                message,
                Log.getStackTraceString(throwable)
            );
        }

        if (JalvibexCore.getInstance().getCompositeVideoInfo() != null) {
            LogEvent internalLog
                =
                new InternalLogEvent()
                    .withBundleId(JalvibexCore.getInstance().getCompositeVideoInfo().getBundleId())
                    .withScope(scope)
                    .withLevel(JalvibexLogLevel.Error.getIntValue())
                    .withMessage(internalLogMessage);
            JalvibexCore.getInstance().getTraceLogger().addInternalLogEvent((InternalLogEvent) internalLog);

            return (InternalLogEvent) internalLog;
        }

        // Returned when nothing was recorded, so callers get an event that was never queued
        // instead of null.
        return new InternalLogEvent();
    }

    private LogWrapper() {
    }
}
