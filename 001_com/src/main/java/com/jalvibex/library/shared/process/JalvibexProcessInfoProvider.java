/*
 * Keeps one lazily built instance per process. On construction it records a fixed snapshot of the
 * current process and of the latest earlier exit of a process with the same name, then answers
 * live queries about the running process. The snapshot comes from loadProcessInfos, which reads
 * system exit records on API 30 and later and start records on API 35 and later; without records,
 * pids and timestamps stay 0 and reasons null. Most queries go through one ActivityManager taken
 * from the shared Context and cached; without it they give null or false, except
 * isProcessNotResponding, which gives true.
 */
package com.jalvibex.library.shared.process;

import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.app.ApplicationStartInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Process;
import android.os.ext.SdkExtensions;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.jalvibex.library.JalvibexContextProvider;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.reflection.JalvibexReflectionProvider;
import com.jalvibex.library.shared.threading.JalvibexHandlers;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class JalvibexProcessInfoProvider {

    /**
     * Volatile so that the unlocked read in getInstance never sees a partly built instance.
     */
    private static volatile JalvibexProcessInfoProvider instance;

    /**
     * Set once in the constructor and never refreshed, so they describe the processes as seen at
     * the first getInstance call; with no Context at that moment, no exit or start records can be
     * read.
     */
    private final ProcessInfo previousProcessInfo;
    private final ProcessInfo currentProcessInfo;
    private final int pid;

    /**
     * Null means not yet decided. isMainProcess fills it on success or after a failed lookup, but
     * leaves it null when the Context or manager is missing, so a later call can retry.
     */
    private Boolean mainProcessCache;
    /**
     * Written only inside the lock in getActivityManager; it stays null until a Context yields a
     * manager.
     */
    private ActivityManager activityManager;
    private final Object activityManagerLock = new Object();
    /**
     * Null until resolved; a lookup that returns null leaves it null, so the next call tries
     * again.
     */
    private String currentProcessName;

    private JalvibexProcessInfoProvider() {
        // pid must be set before loadProcessInfos runs, because that method reads it to match
        // start records and, below API 28, to find this process among running apps.
        pid = Process.myPid();
        mainProcessCache = null;
        ProcessInfo[] processesInfo = loadProcessInfos();
        previousProcessInfo = processesInfo[0];
        currentProcessInfo = processesInfo[1];
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance is built, and the
     * inner check stops two threads that both saw null from building two instances.
     */
    public static JalvibexProcessInfoProvider getInstance() {
        if (instance == null) {
            synchronized (JalvibexProcessInfoProvider.class) {
                if (instance == null) {
                    instance = new JalvibexProcessInfoProvider();
                }
            }
        }

        return instance;
    }

    /**
     * Returns the cached manager or tries to get one. A missing Context or a failing
     * getSystemService returns null without caching anything, so callers treat null as unavailable
     * for now.
     */
    private ActivityManager getActivityManager() {
        if (activityManager != null) {
            return activityManager;
        }

        synchronized (activityManagerLock) {
            if (activityManager != null) {
                return activityManager;
            }

            Context context = JalvibexContextProvider.getContext();

            if (context == null) {
                return null;
            }

            try {
                activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

                return activityManager;
            } catch (Throwable error) {
                JalvibexLogger.e("JalvibexProcessInfoProvider", "ensureActivityManager", error);
            }

            return null;
        }
    }

        /**
         * Returns {previous, current} in that order; the constructor relies on index 0 being the
         * previous process and index 1 the current one.
         */
        private ProcessInfo[] loadProcessInfos() {
            int previousPid = 0;
            long previousTimestamp = 0;
            ProcessExitReason previousExitReason = null;
            ProcessExitSubreason previousExitSubreason = null;
            ProcessStartReason previousProcessStartReason = null;
            ProcessStartType previousProcessStartType = null;
            ProcessStartReason startReason = null;
            ProcessStartType startType = null;
            long startTimestamp = 0;
            // An empty name keeps the equals calls below from throwing; only records whose name is
            // also empty could then match.
            String processName = getCurrentProcessName();

            if (processName == null) {
                processName = "";
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // A pid of 0 asks for records of any pid, capped at 10. The platform lists them
                // newest first, so the first record carrying this process's name is taken as the
                // latest earlier exit.
                List<ApplicationExitInfo> exitInfos = getHistoricalProcessExitReasons(0, 10);

                if (exitInfos != null && !exitInfos.isEmpty()) {
                    for (ApplicationExitInfo exitInfo : exitInfos) {
                        if (exitInfo == null) {
                            continue;
                        }

                        // Records of the app's other processes are skipped, so a different named
                        // process dying is not taken as the previous run of this one.
                        if (!processName.equals(exitInfo.getProcessName())) {
                            continue;
                        }

                        // Stays 0 when the field is absent, unreadable or not an Integer; 0 maps
                        // to SUBREASON_UNKNOWN.
                        int subReason = 0;

                        // The sub-reason is not exposed by the public API, so it is read via reflection
                        Field mSubReasonField = JalvibexReflectionProvider.getDeclaredFieldSafe(ApplicationExitInfo.class, "mSubReason");

                        if (mSubReasonField != null) {
                            try {
                                Object subReasonValue = mSubReasonField.get(exitInfo);

                                if (subReasonValue instanceof Integer) {
                                    subReason = (Integer)subReasonValue;
                                }

                            } catch (Throwable e) {}
                        }

                        previousTimestamp = exitInfo.getTimestamp();
                        previousPid = exitInfo.getPid();
                        previousExitReason = ProcessExitReason.fromValue(exitInfo.getReason());
                        // fromValue gives null for codes outside 0–32, so an unlisted sub-reason
                        // ends up null rather than UNKNOWN.
                        previousExitSubreason = ProcessExitSubreason.fromValue(subReason);

                        break;
                    }
                }

                // Start records exist only from API 35; below that, every start field stays null
                // and startTimestamp stays 0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                    List<ApplicationStartInfo> startInfos = getHistoricalProcessStartReasons(10);

                    if (startInfos != null && !startInfos.isEmpty()) {
                        // 1) Try to find a start record for the process that exited
                        if (previousPid > 0) {
                            // previousPid is above 0 only when an exit record matched, so the
                            // previous start type and reason are searched for only then, by the
                            // exited pid and this name.
                            for (ApplicationStartInfo si : startInfos) {
                                if (si.getPid() == previousPid && processName.equals(si.getProcessName())) {
                                    previousProcessStartType = ProcessStartType.fromValue(si.getStartType());
                                    previousProcessStartReason = ProcessStartReason.fromValue(si.getReason());
                                    break;
                                }
                            }
                        }

                        // 2) Try to find a start record for the current (our) process
                        for (ApplicationStartInfo si : startInfos) {
                            if (si == null) {
                                continue;
                            }

                            // Both pid and name must match, since a pid can be reused by another
                            // process over time.
                            if (si.getPid() == pid && processName.equals(si.getProcessName())) {
                                startType = ProcessStartType.fromValue(si.getStartType());
                                startReason = ProcessStartReason.fromValue(si.getReason());

                                Map<Integer, Long> timestamps = si.getStartupTimestamps();

                                if (timestamps != null) {
                                    // Only the launch timestamp is taken; if the map lacks it,
                                    // startTimestamp stays 0.
                                    Long ts = timestamps.get(ApplicationStartInfo.START_TIMESTAMP_LAUNCH);

                                    if (ts != null) {
                                        startTimestamp = ts;
                                    }
                                }

                                break;
                            }
                        }
                    }
                }
            }

            // The previous entry is always built, even with no matching record; in that case pid
            // and timestamp are 0, all reasons are null, and only the name is set.
            ProcessInfo previousProcess = ProcessInfo.newBuilder()
                    .setPid(previousPid)
                    .setTimestamp(previousTimestamp)
                    .setExitReason(previousExitReason)
                    .setExitSubReason(previousExitSubreason)
                    .setStartReason(previousProcessStartReason)
                    .setStartType(previousProcessStartType)
                    .setProcessName(processName)
                    .build();
            // The current entry carries no exit reason, and its pid is always this process's own.
            ProcessInfo currentProcess = ProcessInfo.newBuilder()
                    .setPid(pid)
                    .setTimestamp(startTimestamp)
                    .setStartReason(startReason)
                    .setStartType(startType)
                    .setProcessName(processName)
                    .build();

            return new ProcessInfo[] { previousProcess, currentProcess };
        }

    /**
     * Fallback used below API 28: scans running processes for this pid. It returns null with no
     * manager or no match; any failure, including a null list from getRunningAppProcesses, is
     * logged and also gives null.
     */
    @SuppressWarnings("deprecation")
    private String queryProcessNameFromRunningApps() {
        ActivityManager manager = getActivityManager();

        if (manager == null) {
            return null;
        }

        try {
            List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();

            for (ActivityManager.RunningAppProcessInfo processInfo : processes) {
                if (processInfo == null) {
                    continue;
                }

                if (processInfo.pid == pid) {
                    return processInfo.processName;
                }
            }
        } catch (Throwable error) {
            JalvibexLogger.e("JalvibexProcessInfoProvider", "getCurrentProcessName() failed", error);
            return null;
        }

        return null;
    }

    /**
     * Reads the whole trace as UTF-8 text in 2048-char chunks. It returns null when the record has
     * no trace or reading fails. Try-with-resources closes the stream. The method is static, so it
     * needs neither an instance nor a Context.
     */
    @Nullable
    @RequiresApi(api = 30)
    public static String readTraceInputStream(@NonNull ApplicationExitInfo applicationExitInfo) {
        try {
            try (InputStream inputStream = applicationExitInfo.getTraceInputStream()) {
                if (inputStream != null) {
                    StringBuilder sb = new StringBuilder(4096);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
                    char[] buffer = new char[2048];
                    int n;
                    while ((n = reader.read(buffer)) != -1) {
                        sb.append(buffer, 0, n);
                    }

                    return sb.toString();
                }
            }
        } catch (Throwable e) {
            JalvibexLogger.e("JalvibexProcessInfoProvider", "Failed to read ANR trace input stream", e);
        }
        return null;
    }

    public int getPid() {
        return pid;
    }

    /**
     * The pid parameter shadows the field: callers pass 0 for any pid or one specific past pid.
     * Null means there was no manager or the call failed; it does not mean an empty history.
     */
    @Nullable
    @RequiresApi(Build.VERSION_CODES.R)
    public List<ApplicationExitInfo> getHistoricalProcessExitReasons(int pid, int maxNum) {
        ActivityManager manager = getActivityManager();

        if (manager == null) {
            return null;
        }

        try {
            return manager.getHistoricalProcessExitReasons(null, pid, maxNum);
        } catch (Throwable error) {
            JalvibexLogger.e("JalvibexProcessInfoProvider", "getHistoricalProcessExitReasons", error);
        }

        return null;
    }

    /**
     * Same null rules as the exit-reason query; maxNum caps how many start records come back.
     */
    @Nullable
    @RequiresApi(Build.VERSION_CODES.VANILLA_ICE_CREAM)
    public List<ApplicationStartInfo> getHistoricalProcessStartReasons(int maxNum) {
        ActivityManager manager = getActivityManager();

        if (manager == null) {
            return null;
        }

        try {
            return manager.getHistoricalProcessStartReasons(maxNum);
        } catch (Throwable error) {
            JalvibexLogger.e("JalvibexProcessInfoProvider", "getHistoricalProcessStartReasons", error);
        }

        return null;
    }

    /**
     * The listener runs on the aux handler's executor, not on the caller's thread. With no manager
     * the call does nothing and gives no signal.
     */
    @RequiresApi(Build.VERSION_CODES.VANILLA_ICE_CREAM)
    public void addApplicationStartInfoCompletionListener(@NonNull final Consumer<ApplicationStartInfo> listener) {
        ActivityManager manager = getActivityManager();

        if (manager == null) {
            return;
        }
        try {
            manager.addApplicationStartInfoCompletionListener(JalvibexHandlers.getExecutorForHandler(JalvibexHandlers.getAux()), listener);
        } catch (Throwable error) {
            JalvibexLogger.e("JalvibexProcessInfoProvider", "addApplicationStartInfoCompletionListener", error);
        }
    }

    @NonNull
    public ProcessInfo getCurrentProcessInfo() {
        return currentProcessInfo;
    }

    @Nullable
    public ProcessInfo getPreviousProcessInfo() {
        return previousProcessInfo;
    }

    /**
     * Lists running processes that share the app's uid, each with its pid, its importance, and
     * whether its name equals the application's default process name. It returns null with no
     * Context, no manager or no running process, and an empty list when none share the uid. For
     * example, running processes named pkg and pkg:remote give two entries, and only the first is
     * marked default.
     */
    @Nullable
    public List<ProcessInfo> getApplicationProcessesInfo() {
        Context context = JalvibexContextProvider.getContext();

        if (context == null) {
            return null;
        }

        ActivityManager manager = getActivityManager();

        if (manager == null) {
            return null;
        }

        List<ActivityManager.RunningAppProcessInfo> processInfos = manager.getRunningAppProcesses();

        if (processInfos == null || processInfos.isEmpty()) {
            return null;
        }

        ApplicationInfo appInfo = context.getApplicationInfo();
        int applicationUid = appInfo.uid;
        ProcessInfo processInfo;
        List<ProcessInfo> resultList = new ArrayList<>();

        for (ActivityManager.RunningAppProcessInfo appProcessInfo : processInfos) {
            if (appProcessInfo == null) {
                continue;
            }

            if (appProcessInfo.uid != applicationUid) {
                continue;
            }

            processInfo = ProcessInfo.newBuilder()
                    .setPid(appProcessInfo.pid)
                    .setImportance(appProcessInfo.importance)
                    .setIsDefault(appProcessInfo.processName.equals(appInfo.processName))
                    .build();

            resultList.add(processInfo);
        }

        return resultList;
    }

        /**
         * Caches the answer once it is decided. With no Context, or below API 28 with no manager,
         * it returns false and leaves the cache empty, so a later call can still decide.
         */
        public boolean isMainProcess() {
            if (mainProcessCache != null) {
                return mainProcessCache;
            }

            Context context = JalvibexContextProvider.getContext();

            if (context == null) {
                return false;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // From API 28 the application's default process name is compared with this
                // process's name; a null process name compares unequal and gives false.
                String mainProcessName = context.getApplicationInfo().processName;
                String processName = Application.getProcessName();
                mainProcessCache = mainProcessName.equals(processName);
                return mainProcessCache;
            } else {
                // Below API 28 this process's name is compared with the package name, which is the
                // default process name when the manifest sets none.
                ActivityManager manager = getActivityManager();

                if (manager == null) {
                    return false;
                }

                try {
                    // This local pid shadows the field but holds the same value from myPid.
                    int pid = android.os.Process.myPid();
                    String appPackageName = context.getPackageName();

                    List<ActivityManager.RunningAppProcessInfo> processInfos = manager.getRunningAppProcesses();

                    for (ActivityManager.RunningAppProcessInfo processInfo : processInfos) {
                        if (processInfo.pid == pid) {
                            mainProcessCache = appPackageName.equals(processInfo.processName);
                            break;
                        }
                    }
                } catch (Throwable error) {
                    JalvibexLogger.e("JalvibexProcessInfoProvider", "isMainProcess", error);
                }
            }

            // A failed lookup, or a pid missing from the list, still caches false, so it is not
            // retried.
            if (mainProcessCache == null) {
                mainProcessCache = false;
            }

            return mainProcessCache;
        }

    /**
     * True if any listed process is NOT_RESPONDING, and also true when no manager can be had. The
     * platform returns null when no process is in an error state, and a failed query is logged;
     * both cases give false.
     */
    public boolean isProcessNotResponding() {
        ActivityManager manager = getActivityManager();

        if (manager == null) {
            return true;
        }

        List<ActivityManager.ProcessErrorStateInfo> errorInfoList = null;
        try {
            errorInfoList = manager.getProcessesInErrorState();
        } catch (Throwable error) {
            JalvibexLogger.e("JalvibexProcessInfoProvider", "Error getting ActivityManager#getProcessesInErrorState.", error);
        }

        if (errorInfoList != null) {
            for (ActivityManager.ProcessErrorStateInfo info : errorInfoList) {
                if (info.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * From API 35 the uid decides. On API 33–34 with the AD_SERVICES extension at version 3 or
     * higher, the answer comes from Process.isSdkSandbox; all older releases return false. The API
     * 30 test comes first so getExtensionVersion is never called on releases that lack
     * SdkExtensions.
     */
    public boolean isSandboxedProcess() {
        int sdkVersion = Build.VERSION.SDK_INT;

        if (sdkVersion >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            int uid = Process.myUid();
            return Process.isSdkSandboxUid(uid);
        }

        if (sdkVersion >= Build.VERSION_CODES.M &&
                sdkVersion >= Build.VERSION_CODES.R &&
                SdkExtensions.getExtensionVersion(SdkExtensions.AD_SERVICES) >= 3) {
            return sdkVersion >= Build.VERSION_CODES.TIRAMISU && Process.isSdkSandbox();
        }

        return false;
    }

    @Nullable
    public String getCurrentProcessName() {
        if (currentProcessName != null) {
            return currentProcessName;
        }

        int sdkVersion = Build.VERSION.SDK_INT;

        // Above API 33 Process.myProcessName is used, API 28–33 use Application.getProcessName,
        // and older releases scan running apps, which needs a Context.
        if (sdkVersion > Build.VERSION_CODES.TIRAMISU) {
            currentProcessName = Process.myProcessName();
        } else if (sdkVersion >= Build.VERSION_CODES.P) {
            currentProcessName = Application.getProcessName();
        } else {
            currentProcessName = queryProcessNameFromRunningApps();
        }

        return currentProcessName;
    }

    /**
     * True when the previous exit reason is REASON_LOW_MEMORY, or REASON_OTHER with sub-reason
     * LARGE_CACHED (5), MEMORY_PRESSURE (6) or REMOVE_LRU (16). For example, OTHER with sub-reason
     * 16 gives true; sub-reason 0, or no exit record at all (a null reason), gives false.
     */
    public boolean isRespawned() {
        ProcessInfo processInfo = getPreviousProcessInfo();

        if (processInfo == null) {
            return false;
        }

        ProcessExitReason processExitReason = processInfo.exitReason;

        if (processExitReason == null) {
            return false;
        }

        if (processExitReason == ProcessExitReason.REASON_LOW_MEMORY) {
            return true;
        }

        if (processExitReason == ProcessExitReason.REASON_OTHER) {
            ProcessExitSubreason exitSubreason = processInfo.exitSubReason;

            if (exitSubreason == null) {
                return false;
            }

            switch (exitSubreason) {
                case SUBREASON_LARGE_CACHED:
                case SUBREASON_MEMORY_PRESSURE:
                case SUBREASON_REMOVE_LRU:
                    return true;
            }
        }

        return false;
    }
}
