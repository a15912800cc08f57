/*
 * Routes each kind of event to its own store: system and user traces, system and user general
 * events, touches, logs, network events, and two internal log stores split by scope. Eight of
 * these stores are keyed by DataType in mDataTypeToManagerMap, so setMaxTimestamp,
 * setEventsFilePath and closeEventsFiles reach all eight. The generation internal log store is
 * outside the map and gets its path only from setGenerationEventFilePath. The add methods forward
 * to the matching store. Each get...Json method turns a generation and a list of file patterns
 * into paths through ResourceStore and lets the store build the JSON from those files. The
 * constructor also registers the fixed set of system traces.
 */
package com.jalvibex.library.events;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.resourcestore.ResourceStore;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.InternalLogEvent;
import com.jalvibex.library.serverapi.data.event.InternalLogFile;
import com.jalvibex.library.serverapi.data.event.LogEvent;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.serverapi.data.event.TouchEvent;
import com.jalvibex.library.serverapi.data.event.Trace;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.util.LogWrapper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventsManager implements UserEventsManager {

    private static final String sLogTag = EventsManager.class.getSimpleName();

    private final TracesManager mSystemTracesManager;
    private final TracesManager mUserTracesManager;
    private final GeneralEventsManager mSystemEventsManager;
    private final GeneralEventsManager mUserEventsManager;
    private final TouchesManager mTouchesManager;
    private final LogsManager mLogsManager;
    private final InternalLogsManager mFragmentInternalLogsManager;
    private final NetworkEventsManager mNetworkEventsManager;
    /**
     * Holds eight stores. mGenerationInternalLogsManager is left out, so the fan-out methods below
     * never touch it.
     */
    private final HashMap<DataType, BaseEventsStore> mDataTypeToManagerMap;
    private final InternalLogsManager mGenerationInternalLogsManager;

    /**
     * Each constant selects the ResourceStore path getter for its data kind. Adding a constant
     * needs a matching case in getFilePath and an entry in the constructor's map.
     */
    private enum DataType {
        UserTraces,
        SystemTraces,
        TouchEvents,
        UserGeneralEvents,
        SystemGeneralEvents,
        Logs,
        InternalLogs,
        NetworkEvents;


        public static String getFilePath(DataType dataType,
                                         ResourceStore resourceStore, int generation,
                                         String filePattern) {
            switch (dataType) {
                case UserTraces:
                    return resourceStore.getUserTracesFilePath(generation, filePattern);
                case SystemTraces:
                    return resourceStore.getSystemTracesFilePath(generation, filePattern);
                case TouchEvents:
                    return resourceStore.getTouchesFilePath(generation, filePattern);
                case UserGeneralEvents:
                    return resourceStore.getUserGeneralEventsFilePath(generation, filePattern);
                case SystemGeneralEvents:
                    return resourceStore.getSystemGeneralEventsFilePath(generation, filePattern);
                case Logs:
                    return resourceStore.getLogsFilePath(generation, filePattern);
                case InternalLogs:
                    return resourceStore.getInternalLogsFilePath(generation, filePattern);
                case NetworkEvents:
                    return resourceStore.getNetworkEventsFilePath(generation, filePattern);
                // Every current constant has a case, so this null is reached only by a constant
                // without one.
                default:
                    return null;
            }
        }
    }

    public EventsManager() {
        mSystemTracesManager = new TracesManager();
        mUserTracesManager = new TracesManager();
        mTouchesManager = new TouchesManager();
        mSystemEventsManager = new GeneralEventsManager();
        mUserEventsManager = new GeneralEventsManager();
        mLogsManager = new LogsManager();
        mFragmentInternalLogsManager = new InternalLogsManager();
        mNetworkEventsManager = new NetworkEventsManager();
        mGenerationInternalLogsManager = new InternalLogsManager();

        mDataTypeToManagerMap = new HashMap<DataType, BaseEventsStore>();
        mDataTypeToManagerMap.put(DataType.SystemTraces, mSystemTracesManager);
        mDataTypeToManagerMap.put(DataType.UserTraces, mUserTracesManager);
        mDataTypeToManagerMap.put(DataType.TouchEvents, mTouchesManager);
        mDataTypeToManagerMap.put(DataType.SystemGeneralEvents, mSystemEventsManager);
        mDataTypeToManagerMap.put(DataType.UserGeneralEvents, mUserEventsManager);
        mDataTypeToManagerMap.put(DataType.Logs, mLogsManager);
        mDataTypeToManagerMap.put(DataType.InternalLogs, mFragmentInternalLogsManager);
        mDataTypeToManagerMap.put(DataType.NetworkEvents, mNetworkEventsManager);

        // Runs last, after the trace managers exist, and gives the system trace manager its fixed
        // list of traces.
        registerSystemTraces();
    }

    public void addNetworkEvents(NetworkEvent networkEvents) {
        // Passes false as the second addEvent argument, which addSystemEvent names
        // doStoreIfCouldntSend. Only system events let the caller choose it.
        mNetworkEventsManager.addEvent(networkEvents, false);
    }

    public String getNetworkEventsJson(int generation, List<String> usedPatterns, long minTimestamp) throws IOException {
        return mNetworkEventsManager.getEventsJson(
                getPaths(DataType.NetworkEvents, generation, usedPatterns),
                minTimestamp
        );
    }

    public void addLog(String message) {
        // Without an explicit level, the message is logged at Info.
        mLogsManager.addEvent(new LogEvent()
                .withLevel(JalvibexLogLevel.Info.getIntValue())
                .withMessage(message), false);
    }

    public void addLog(String message, JalvibexLogLevel logLevel) {
        mLogsManager.addEvent(new LogEvent()
                .withLevel(logLevel.getIntValue())
                .withMessage(message), false);
    }

    public void addLogs(List<LogEvent> logEvents) {
        mLogsManager.addEvents(logEvents);
    }

    public void addLog(LogEvent logEvent) {
        mLogsManager.addEvent(logEvent, false);
    }

    public void addInternalLog(InternalLogEvent logEvent) {
        // Only Fragment-scoped events go to the fragment store. Every other scope, including null,
        // goes to the generation store.
        if (logEvent.scope == Scope.Fragment) {
            mFragmentInternalLogsManager.addEvent(logEvent, false);
        } else {
            mGenerationInternalLogsManager.addEvent(logEvent, false);
        }
    }

    public String getLogsJson(int generation, List<String> usedPatterns, long minTimestamp) throws IOException {
        return mLogsManager.getEventsJson(
                getPaths(DataType.Logs, generation, usedPatterns),
                minTimestamp
        );
    }

    /**
     * Combines fragment-scoped logs read from the pattern paths, filtered by minTimestamp, with
     * the logs from every generation log file, read with a minimum timestamp of 0. If any step
     * throws, it returns version-1 JSON holding only the event that describes the failure, so
     * callers always get JSON rather than this exception.
     */
    public String getInternalLogsJson(int generation, List<String> usedPatterns, long minTimestamp) throws IOException {
        try {
            List<String> internalLogsPaths = getPaths(DataType.InternalLogs, generation, usedPatterns);

            InternalLogFile inSessionLogs =
                    mFragmentInternalLogsManager.getInternalLogFile(internalLogsPaths, minTimestamp);

            List<String> generationLogsPaths =
                getPaths(JalvibexEnvironment.getInstance().getResourceStore().getSortedGenerationsLogFiles(true));

            InternalLogFile generationsLogs =
                    mGenerationInternalLogsManager.getInternalLogFile(generationLogsPaths, 0L);

            // The generation logs are appended after the in-session ones, and the merged list is
            // serialized through the inSessionLogs object.
            inSessionLogs.logs.addAll(generationsLogs.logs);

            return JalvibexEnvironment.getInstance().getGson().toJson(inSessionLogs);
        } catch (Exception e) {
            // The failure is logged with Generation scope, and the returned event becomes the only
            // entry in the fallback file.
            InternalLogEvent criticalEvent = LogWrapper.logException(sLogTag, "Failed to get internal log for sending", e, Scope.Generation);

            InternalLogFile inSessionLogs = new InternalLogFile();
            inSessionLogs.version = 1;
            inSessionLogs.logs = new ArrayList<InternalLogEvent>();
            inSessionLogs.logs.add(criticalEvent);
            return JalvibexEnvironment.getInstance().getGson().toJson(inSessionLogs);
        }
    }

    public void addSystemEvent(GeneralEvent generalEvent, boolean doStoreIfCouldntSend) {
        mSystemEventsManager.addEvent(generalEvent, doStoreIfCouldntSend);
    }

    public String getSystemEventsJson(int generation, List<String> usedPatterns, long minTimestamp) throws IOException {
        return mSystemEventsManager.getEventsJson(
                getPaths(DataType.SystemGeneralEvents, generation, usedPatterns),
                minTimestamp
        );
    }

    public String getUserEventsJson(int generation, List<String> usedPatterns, long minTimestamp) throws IOException {
        return mUserEventsManager.getEventsJson(
                getPaths(DataType.UserGeneralEvents, generation, usedPatterns),
                minTimestamp
        );
    }

    @Override
    public void addUserEvent(GeneralEvent generalEvent) {
        mUserEventsManager.addEvent(generalEvent, false);
    }

    @Override
    public boolean addUserTraceEvent(String traceName, TraceEvent traceEvent) {
        return mUserTracesManager.addTrace(traceName, traceEvent);
    }

    public String getUserTraceJson(int generation, List<String> usedPatterns, long minTimestamp) throws IOException {
        return mUserTracesManager.getJson(
                getPaths(DataType.UserTraces, generation, usedPatterns),
                minTimestamp);
    }

    public Object getLastSystemTraceValue(String traceName) {
        return mSystemTracesManager.getLastTraceValue(traceName);
    }

    public boolean addSystemTrace(String traceName, TraceEvent traceEvent) {
        return mSystemTracesManager.addTrace(traceName, traceEvent);
    }

    public String getSystemTraceJson(int generation, List<String> usedPatterns, long minTimestamp) throws IOException {
        return mSystemTracesManager.getJson(
                getPaths(DataType.SystemTraces, generation, usedPatterns),
                minTimestamp);
    }

    public void setSystemTracesListener(TracesListener listener) {
        mSystemTracesManager.setListener(listener);
    }

    public void setMaxTimestamp(long maxTimestamp) {
        // The generation internal log store is not in the map, so it never gets this limit.
        for (BaseEventsStore eventsStore : mDataTypeToManagerMap.values()) {
            eventsStore.setMaxTimestamp(maxTimestamp);
        }
    }

    public void setEventsFilePath(
            String eventsFilePathTemplate,
            long lastSavedEventTimestamp) {
        ResourceStore resourceStore = JalvibexEnvironment.getInstance().getResourceStore();
        // Every mapped store gets a path built from the current bundle generation and the same
        // template, plus the same lastSavedEventTimestamp.
        for (Map.Entry<DataType, BaseEventsStore> entry : mDataTypeToManagerMap.entrySet()) {
            String path = DataType.getFilePath(
                    entry.getKey(),
                    resourceStore,
                    resourceStore.getCurrentBundleGeneration(),
                    eventsFilePathTemplate);
            entry.getValue().setEventsFilePath(path, lastSavedEventTimestamp);
        }
    }

    public void setGenerationEventFilePath(String bundleId) {
        ResourceStore resourceStore = JalvibexEnvironment.getInstance().getResourceStore();
        // Starts the generation store with a last saved timestamp of 0.
        mGenerationInternalLogsManager.setEventsFilePath(
                resourceStore.getGenerationInternalLogsFilePath(bundleId),
                0L
        );
    }

    public void closeEventsFiles() {
        // Closes only the eight mapped stores; the generation internal log file is not closed
        // here.
        for (BaseEventsStore eventsStore : mDataTypeToManagerMap.values()) {
            eventsStore.closeEventsFile();
        }
    }

    public void addTouchEvent(TouchEvent touchEvent) {
        mTouchesManager.addEvent(touchEvent, false);
    }

    public String getTouchEventsJson(int generation, List<String> usedPatterns, long minTimestamp) throws IOException {
        return mTouchesManager.getEventsJson(
                getPaths(DataType.TouchEvents, generation, usedPatterns),
                minTimestamp
        );
    }

    public void setSystemTracesProvider(TracesProvider tracesProvider) {
        mSystemTracesManager.setTracesProvider(tracesProvider);
    }

    /**
     * Returns one path per file, in the array's order.
     */
    private List<String> getPaths(File[] files) {
        List<String> paths = new ArrayList<String>(files.length);
        for (File file : files) {
            paths.add(file.getPath());
        }
        return paths;
    }

    /**
     * Maps each pattern, in order, to this data type's file for the given generation. For example,
     * patterns ["a", "b"] with generation 3 yield two paths from the data type's getter, both for
     * generation 3.
     */
    private List<String> getPaths(DataType dataType, int generation, List<String> patterns) {
        ResourceStore resourceStore = JalvibexEnvironment.getInstance().getResourceStore();
        List<String> paths = new ArrayList<>(patterns.size());

        for (int i = 0; i < patterns.size(); i++) {
            paths.add(DataType.getFilePath(dataType, resourceStore, generation, patterns.get(i)));
        }

        return paths;
    }

    /**
     * Registers ten system traces. view, network and app_state are typed String; the other seven
     * (cpu, app_cpu, the memory and SD card values, and orientation) are typed Number.
     */
    private void registerSystemTraces() {
        Trace view = new Trace()
                .withType(Trace.Type.String.toString())
                .withName("view");
        mSystemTracesManager.registerTrace(view);

        Trace totalCpuUsage = new Trace()
                .withType(Trace.Type.Number.toString())
                .withName("cpu");
        mSystemTracesManager.registerTrace(totalCpuUsage);

        Trace appCpuUsage = new Trace()
                .withType(Trace.Type.Number.toString())
                .withName("app_cpu");
        mSystemTracesManager.registerTrace(appCpuUsage);

        Trace memSystemFree = new Trace()
                .withType(Trace.Type.Number.toString())
                .withName("ram_mem_system_free");
        mSystemTracesManager.registerTrace(memSystemFree);

        Trace memFree = new Trace()
                .withType(Trace.Type.Number.toString())
                .withName("disk_mem_free");
        mSystemTracesManager.registerTrace(memFree);

        Trace sdcardTotal = new Trace()
                .withType(Trace.Type.Number.toString())
                .withName("sd_card_total");
        mSystemTracesManager.registerTrace(sdcardTotal);

        Trace sdcardFree = new Trace()
                .withType(Trace.Type.Number.toString())
                .withName("sd_card_free");
        mSystemTracesManager.registerTrace(sdcardFree);

        Trace network = new Trace()
                .withType(Trace.Type.String.toString())
                .withName("network");
        mSystemTracesManager.registerTrace(network);

        Trace appState = new Trace()
                .withType(Trace.Type.String.toString())
                .withName("app_state");
        mSystemTracesManager.registerTrace(appState);

        Trace orientation = new Trace()
                .withType(Trace.Type.Number.toString())
                .withName("orientation");
        mSystemTracesManager.registerTrace(orientation);
    }

    /**
     * The string values are what toString returns and what fromStringValue matches against.
     */
    public enum AppState {
        Foreground("foreground"),
        Background("background");

        private String mStringValue;

        AppState(String stringValue) {
            mStringValue = stringValue;
        }

        @Override
        public String toString() {
            return mStringValue;
        }

        /**
         * Matching is exact and case-sensitive. Any unknown string, or null, returns null.
         */
        public static AppState fromStringValue(String stringValue) {
            for (AppState item : AppState.values()) {
                if (item.toString().equals(stringValue)) {
                    return item;
                }
            }
            return null;
        }
    }

    /**
     * The lowercase string values are what toString returns.
     */
    public enum Capture {
        Paused("paused"),
        Active("active");

        private String mStringValue;

        Capture(String stringValue) {
            mStringValue = stringValue;
        }

        @Override
        public String toString() {
            return mStringValue;
        }
    }
}
