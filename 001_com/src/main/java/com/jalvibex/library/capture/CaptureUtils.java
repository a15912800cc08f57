/*
 * Static helpers that decide whether the previous run can be continued. They match the stored
 * process id against the platform's record of the previous process, classify that process's exit
 * as memory-related or not, compare app tokens, and test whether two timestamps fall inside the
 * configured duration.
 */
package com.jalvibex.library.capture;

import android.os.Build;

import com.jalvibex.library.contracts.options.OptionsContainer;
import com.jalvibex.library.shared.process.JalvibexProcessInfoProvider;
import com.jalvibex.library.shared.process.ProcessExitReason;
import com.jalvibex.library.shared.process.ProcessExitSubreason;
import com.jalvibex.library.shared.process.ProcessInfo;
import com.jalvibex.library.shared.util.TimeUtils;

final class CaptureUtils
{
    private static final String OPTION_CONFIG_DURATION = "com.jalvibex.option.config.duration";

    /**
     * A non-positive id means none was recorded. Below Android R no exit record is read. A record
     * whose pid differs from the stored one is ignored.
     */
    static ProcessInfo findPreviousProcessInfo(int lastProcessId)
    {
        if (lastProcessId <= 0)
            return null;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return null;

        JalvibexProcessInfoProvider processInfoProvider = JalvibexProcessInfoProvider.getInstance();
        ProcessInfo processInfo = processInfoProvider.getPreviousProcessInfo();
        if (processInfo == null)
            return null;

        if (processInfo.pid == lastProcessId)
        {
            return processInfo;
        }

        return null;
    }

    /**
     * Returns true for REASON_LOW_MEMORY, or for REASON_OTHER with one of the three listed
     * subreasons. It returns false when no matching record exists or it has no reason.
     */
    static boolean wasKilledByLowMemory(int lastProcessId)
    {
        ProcessInfo processInfo = findPreviousProcessInfo(lastProcessId);

        if (processInfo == null)
            return false;

        ProcessExitReason reason = processInfo.exitReason;
        if (reason == null)
            return false;

        switch (reason)
        {
            case REASON_LOW_MEMORY:
                return true;
            case REASON_OTHER:
                ProcessExitSubreason exitSubreason = processInfo.exitSubReason;
                if (exitSubreason == null)
                    return false;

                switch(exitSubreason)
                {
                    case SUBREASON_LARGE_CACHED:
                    case SUBREASON_MEMORY_PRESSURE:
                    case SUBREASON_REMOVE_LRU:
                        return true;
                }
                // other subreasons fall through to false
            default:
                return false;
        }
    }

    static boolean isSameAppToken(String token)
    {
        String lastAppToken = CapturePreferences.getInstance().getLastAppToken();

        // No stored token counts as the same app. The token must not be null, since equals is
        // called on it.
        if (lastAppToken == null)
            return true;

        return token.equals(lastAppToken);
    }

    static boolean isWithinRestartWindow(long prevTimestamp, long lastTimestamp, OptionsContainer options)
    {
        // No earlier timestamp counts as inside the window.
        if (prevTimestamp <= 0L)
            return true;

        long age = lastTimestamp - prevTimestamp;
        // The option is in seconds and is scaled to milliseconds. With 300 the window is 300000
        // ms, so a gap of 299999 ms is inside and 300000 is outside, because the comparison is
        // strict.
        long restartWindow = options.getOption(OPTION_CONFIG_DURATION, CaptureConstants.CAPTURE_MAX_DEFAULT_DURATION_SEC) * TimeUtils.MILLISECONDS_IN_SECOND;
        return age < restartWindow;
    }
}
