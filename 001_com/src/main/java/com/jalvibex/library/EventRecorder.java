/*
 * Routes each kind of captured event to its own buffered file writer, and later hands lists of
 * session ids to those writers for sending. Each add method first reads the disk memory level from
 * the core singleton and drops the event when space is short, then enqueues it on its writer. Each
 * send method turns session ids into per-type file paths through EventType.toPath and the core
 * storage before calling the writer. All writers share one session id supplier built in the
 * constructor. Ten writers sit in the recorders map for bulk calls such as time offsets and events
 * for all; the internal log collector is kept outside it and is driven by rotateSession,
 * matchesSession and sendInternalLogs.
 */
package com.jalvibex.library;

import com.jalvibex.library.contracts.common.Function;
import com.jalvibex.library.contracts.common.Function1;
import com.jalvibex.library.shared.trackers.JalvibexTrackerStorage.DiskMemoryLevel;
import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.serverapi.data.event.Event;
import com.jalvibex.library.serverapi.data.event.GeneralEvent;
import com.jalvibex.library.serverapi.data.event.InternalLogEvent;
import com.jalvibex.library.serverapi.data.event.InternalLogFile;
import com.jalvibex.library.serverapi.data.event.LogEvent;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.serverapi.data.event.TouchEvent;
import com.jalvibex.library.serverapi.data.event.Trace;
import com.jalvibex.library.serverapi.data.event.TraceEvent;
import com.jalvibex.library.serverapi.data.event.ViewTreeEvent;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Records events of all kinds and hands them to the writer of their type.
 */
public class EventRecorder {

  /**
   * Tag passed to the error log when collecting internal logs throws.
   */
  private static final String TAG = "r0";

  private final EventsQueue touchEvents;
  private final TraceEventCache systemTraces;
  private final TraceEventCache userTraces;
  private final EventSender systemGeneralEvents;
  private final EventSender userGeneralEvents;
  private final LogRecorder logs;
  private final InternalLogFragmentCollector internalLogs;
  private final EventRequest networkEvents;
  private final EventRequest networkEventsSupplements;
  /**
   * Holds ten writers keyed by type. InternalLogs has no entry, so setTimeOffset,
   * getLatestTimestamp and addEventToAll never touch internalLogs.
   */
  private final HashMap<EventType, BufferedFileWriter> recorders;
  private final ViewTreeSender viewTree;

  private final SkipFrameWriter skippedFrames;

  public EventRecorder(Function1<String, Boolean> sessionIdSource) {
    // Every writer asks for the current session id (its file key) with no argument.
    Function<String> sessionIdFunction = () -> sessionIdSource.execute(false);
    recorders = new HashMap<>();
    systemTraces = new TraceEventCache(sessionIdFunction);
    userTraces = new TraceEventCache(sessionIdFunction);
    touchEvents = new EventsQueue(sessionIdFunction);
    systemGeneralEvents = new EventSender(sessionIdFunction);
    userGeneralEvents = new EventSender(sessionIdFunction);
    logs = new LogRecorder(sessionIdFunction);
    networkEvents = new EventRequest(sessionIdFunction);
    networkEventsSupplements = new EventRequest(sessionIdFunction);
    internalLogs = new InternalLogFragmentCollector(sessionIdFunction);
    skippedFrames = new SkipFrameWriter(sessionIdFunction);
    viewTree = new ViewTreeSender(sessionIdFunction);

    recorders.put(EventType.SystemTraces, systemTraces);
    recorders.put(EventType.UserTraces, userTraces);
    recorders.put(EventType.TouchEvents, touchEvents);
    recorders.put(EventType.SystemGeneralEvents, systemGeneralEvents);
    recorders.put(EventType.UserGeneralEvents, userGeneralEvents);
    recorders.put(EventType.Logs, logs);
    recorders.put(EventType.NetworkEvents, networkEvents);
    recorders.put(EventType.NetworkEventsSupplements, networkEventsSupplements);
    recorders.put(EventType.SkippedFrames, skippedFrames);
    recorders.put(EventType.ViewTree, viewTree);

    // Runs last, once systemTraces exists, so the built-in traces are registered on a ready cache.
    addDefaultTraces();
  }

  public enum AppState {
    Foreground("foreground"),
    Background("background");
    private String value;

    private AppState(String typeString){
      value = typeString;
    }

    /**
     * Matches the lower-case text from toString, case-sensitively: "background" gives Background,
     * while "Background" or null gives null.
     */
    public static AppState fromString (String value){
      for (AppState t :values()) {
        if(t.toString().equals(value)){
          return t;
        }
      }

      return null;
    }

    @Override
    public String toString() {
      return value;
    }
  }

  /**
   * Holds the lower-case text returned by toString; unlike AppState it has no parser.
   */
  public enum RecordingState {
    Paused("paused"),
    Active("active");
    private String value;

    private RecordingState(String typeString){
      value = typeString;
    }

    @Override
    public String toString() {
      return value;
    }
  }


  /**
   * Acts only on the "view" trace with a String value, and only when the core's framework name
   * equals the literal checked here, ignoring case. It keeps the text after the last dot, changing
   * the event in place: "app.pages.MainPage" becomes "MainPage". A value with no dot, or ending in
   * a dot such as "app.", is left as is, because index + 1 must be below the length.
   */
  private static void stripXamarinClassName(String userTraceName, TraceEvent event){
    if ("xamarin".equalsIgnoreCase(JalvibexCore.getInstance().getFrameworkName())){
      if ("view".equals(userTraceName) && event != null && (event.value instanceof String)){
        String className = (String) event.value;
        int index = className.lastIndexOf('.');
        if (index >= 0 && index + 1 < className.length()) {
          event.value = className.substring(index + 1);
        }
      }
    }
  }

  /**
   * Keys for the writers; toPath maps each key to its storage path for one session id.
   */
  private enum EventType {
    UserTraces,
    SystemTraces,
    TouchEvents,
    UserGeneralEvents,
    SystemGeneralEvents,
    Logs,
    InternalLogs,
    NetworkEvents,
    NetworkEventsSupplements,

    SkippedFrames,
    ViewTree;

    public static String toPath(EventType type, CaptureStorage store, String sessionId){
      switch (type){
        case UserTraces: return store.userTracesPath(sessionId);
        case SystemTraces: return store.systemTracesPath(sessionId);
        case TouchEvents: return store.touchesPath(sessionId);
        case UserGeneralEvents: return store.userGeneralEventsPath(sessionId);
        case SystemGeneralEvents: return store.systemGeneralEventsPath(sessionId);
        case Logs: return store.logsPath(sessionId);
        case InternalLogs: return store.internalLogsPath(sessionId);
        case NetworkEvents: return store.networkEventsPath(sessionId);
        case NetworkEventsSupplements: return store.networkSupplementsPath(sessionId);
        case SkippedFrames: return store.skippedFramesPath(sessionId);
        case ViewTree: return store.viewTreePath(sessionId);
        default:
          return null;
      }
    }
  }

  /**
   * Keeps the array's order; an empty array gives an empty list.
   */
  private List<String> filesToPaths(File[] files) {
    List<String> paths = new ArrayList<>(files.length);
    for (File f: files) {
      paths.add(f.getPath());
    }

    return paths;
  }

  /**
   * Builds one path per session id, in the same order: ["s1", "s2"] for Logs gives
   * [logsPath("s1"), logsPath("s2")]. The storage is fetched once per call.
   */
  private List<String> mapPaths(EventType type, List<String> sessionIds) {
    CaptureStorage store = JalvibexCore.getInstance().getStorage();
    List<String> mapped = new ArrayList<>(sessionIds.size());

    for (int i = 0; i < sessionIds.size(); i++) {
      mapped.add(EventType.toPath(type, store, sessionIds.get(i)));
    }

    return mapped;
  }

  /**
   * Registers eleven built-in system traces: view, network and app_state carry strings, and the
   * other eight carry numbers.
   */
  private void addDefaultTraces() {
    systemTraces.addTrace(new Trace().withType(Trace.Type.String.toString()).withName("view"));
    systemTraces.addTrace(new Trace().withType(Trace.Type.Number.toString()).withName("cpu"));
    systemTraces.addTrace(new Trace().withType(Trace.Type.Number.toString()).withName("app_cpu"));
    systemTraces.addTrace(new Trace().withType(Trace.Type.Number.toString()).withName("thermal_state"));
    systemTraces.addTrace(new Trace().withType(Trace.Type.Number.toString()).withName("ram_mem_system_free"));
    systemTraces.addTrace(new Trace().withType(Trace.Type.Number.toString()).withName("disk_mem_free"));
    systemTraces.addTrace(new Trace().withType(Trace.Type.Number.toString()).withName("sd_card_total"));
    systemTraces.addTrace(new Trace().withType(Trace.Type.Number.toString()).withName("sd_card_free"));
    systemTraces.addTrace(new Trace().withType(Trace.Type.String.toString()).withName("network"));
    systemTraces.addTrace(new Trace().withType(Trace.Type.String.toString()).withName("app_state"));
    systemTraces.addTrace(new Trace().withType(Trace.Type.Number.toString()).withName("orientation"));
  }

  public void addNetworkEvent(NetworkEvent event) {
    DiskMemoryLevel diskMemoryLevel = JalvibexCore.getInstance().getDiskMemoryLevel();
    //app is in critical low memory
    if (!DiskMemoryLevel.isNormal(diskMemoryLevel)) {
      return;
    }

    // Copies the no-body reason from the custom data onto the event itself before it is queued.
    if (event.custom != null) {
      event.no_body_reason = event.custom.no_body_reason;
    }
    // Supplements go to their own writer and files, which are sent by sendNetworkSupplements or
    // attached in sendNetworkEvents.
    if (event.isSupplement) {
      networkEventsSupplements.enqueue(event, false);
    } else {
      networkEvents.enqueue(event, false);
    }
  }

  /**
   * The same session ids address both the network files and their supplement files. Supplements
   * are gathered into the buffer only when SdkBridge.isAllowed is false; otherwise the buffer
   * stays empty and the events go out with no attachments. Collecting must come first, because the
   * buffer's events are read in the queueing call.
   */
  public void sendNetworkEvents(List<String> networkEvents, long toTimeStamp, String opId, String sessionId) {
    EventBuffer eventBuffer = new EventBuffer();
    List<String> supplements = mapPaths(EventType.NetworkEventsSupplements, networkEvents);

    if (!SdkBridge.isAllowed(sessionId)) {
      this.networkEventsSupplements.collectSupplements(supplements, toTimeStamp, eventBuffer, sessionId);
    }
    this.networkEvents.queueEventsWithAttachments(mapPaths(EventType.NetworkEvents, networkEvents), toTimeStamp, opId, eventBuffer.getEvents(), sessionId);
  }

  public void sendNetworkSupplements(List<String> supplements, long toTimeStamp, String opId, String sessionId) {
    this.networkEventsSupplements.queueEvents(mapPaths(EventType.NetworkEventsSupplements, supplements), toTimeStamp, opId, sessionId);
  }

  public void logMessage(String msg) {
    logMessageWithLevel(msg, null);
  }

  public void logMessageWithLevel(String msg, JalvibexLogLevel level){
    //app is in critical low memory
    if (!DiskMemoryLevel.isNormal(JalvibexCore.getInstance().getDiskMemoryLevel())) {
      return;
    }

    // A null level falls back to the log writer's default, which is Info.
    if (level == null) {
      level = logs.getDefaultLevel();
    }

    // Messages logged here are tagged with the Jalvibex source and carry the level's integer
    // value.
    LogEvent logEvent = new LogEvent()
        .withSource(LogEvent.LogSource.Jalvibex)
        .withLevel(level.getIntValue())
        .withMessage(msg);

    logs.enqueue(logEvent,false);
  }

  public void addLogEvent(LogEvent logEvent) {
    //app is in critical low memory
    if (!DiskMemoryLevel.isNormal(JalvibexCore.getInstance().getDiskMemoryLevel())) {
      return;
    }
    logs.enqueue(logEvent,false);
  }

  public void addInternalLogEvent(InternalLogEvent logEvent) {
    //app is in critical low memory
    if (JalvibexCore.getInstance().getDiskMemoryLevel() == DiskMemoryLevel.Critical) {
      return;
    }
    // Unlike most add methods, this one drops entries only at Critical, so a low but non-critical
    // level still records them. It also passes true as the second enqueue argument.
    internalLogs.enqueue((Event) logEvent, true);
  }

  public void sendLogs(List<String> logFiles, long toTimeStamp, String opId, String sessionId) {
    logs.sendLogEvents(mapPaths(EventType.Logs, logFiles), toTimeStamp, opId, sessionId);
  }

  /**
   * Sends the pending internal log files. If that fails, the failure is
   * written to failurePath and false is returned.
   */
  public boolean sendInternalLogs(String failurePath, String sessionId) {
    boolean sessionIsHit = false;

    InternalLogFile log = new InternalLogFile();
    log.version = 1;
    log.logs = new ArrayList<>();

    try {
      // Lists the capture log files (argument true) and registers their paths as pending before
      // the collector reads them.
      List<String> paths = filesToPaths(JalvibexCore.getInstance().getStorage().listCaptureLogFiles(true));
      JalvibexCore.getInstance().getStorage().addPendingFiles(paths);

      InternalLogFragmentCollector.ErrorDetector detector = new InternalLogFragmentCollector.ErrorDetector();
      // Passes offset 0 and the failure path through; the detector records whether the collector
      // met an error, and that becomes the return value.
      internalLogs.addLogs(paths, 0, failurePath, detector, sessionId);
      sessionIsHit = detector.getHasError();
    } catch (Exception e) {
      // On any exception, a one-entry version-1 InternalLogFile holding the error event, or an
      // empty event when logError returns null, is turned into JSON and written encrypted to
      // failurePath.
      InternalLogEvent ev = JalvibexLog.logError(TAG, "Failed to get internal log for sending", e);
      if (ev == null) {
        ev = new InternalLogEvent();
      }
      log.logs.add(ev);
      String json = JsonUtils.jsonObjectToString(log.toJsonObject());

      File f = new File(failurePath);
      // The key is null when sessionId is empty; otherwise it is the current id from SdkBridge,
      // not the sessionId argument.
      String key = !StringUtils.isEmpty(sessionId) ? SdkBridge.getSessionId() : null;
      EncryptedFiles.writeEncryptedTextQuietly(f, json, Charset.defaultCharset(), false, key);
    }

    return sessionIsHit;
  }

  /**
   * Drops the event only at Critical, so system events are still recorded at low levels that stop
   * user events.
   */
  public void addSystemGeneralEvent(GeneralEvent generalEvent, boolean flush) {
    //app is in critical low memory
    if (JalvibexCore.getInstance().getDiskMemoryLevel() == DiskMemoryLevel.Critical) {
      return;
    }

    // The caller's flag is combined with forceFlush by OR, so while forceFlush is set, calls with
    // flush false are flushed too.
    systemGeneralEvents.enqueue(generalEvent, flush || forceFlush);
  }

  /** While set (a restart is under way), system events are written out at once. */
  private volatile boolean forceFlush;

  /**
   * The field is volatile, so a value set here on one thread is seen by later reads on other
   * threads.
   */
  public void setForceFlush(boolean forceFlush) {
    this.forceFlush = forceFlush;
  }

  /** Marks the end of a video segment: a "video" system event that names the segment. */
  public void saveVideo(String segmentName, long timestamp, boolean flush) {
    // Example: segment "seg3" at timestamp 1000 records a system event named "video" with params
    // {name: "seg3"}, under the same Critical-only check as other system events.
    HashMap<String, Object> params = new HashMap<>();
    params.put("name", segmentName);
    addSystemGeneralEvent(new GeneralEvent(timestamp).withName("video").withParams(params), flush);
  }

  public void sendSystemGeneralEvents(List<String> systemGeneralEvents, long toTimeStamp, String opId, String sessionId) {
    this.systemGeneralEvents.sendEvents(mapPaths(EventType.SystemGeneralEvents, systemGeneralEvents), toTimeStamp, opId, sessionId);
  }

  public void sendUserGeneralEvents(List<String> userGeneralEvents, long toTimeStamp, String opId, String sessionId) {
    this.userGeneralEvents.sendEvents(mapPaths(EventType.UserGeneralEvents, userGeneralEvents), toTimeStamp, opId, sessionId);
  }

  public void addUserGeneralEvent(GeneralEvent generalEvent) {
    //app is in critical low memory
    if (!DiskMemoryLevel.isNormal(JalvibexCore.getInstance().getDiskMemoryLevel())) {
      return;
    }

    // Non-null values that are not Boolean, not String and whose text is not numeric are replaced
    // by their formatted form. An Integer 5 stays as is, because "5" is numeric. The caller's map
    // is changed in place.
    if (generalEvent != null && generalEvent.params != null) {
      for (Map.Entry<String, Object> entry : generalEvent.params.entrySet()) {
        if (entry.getValue() != null && !(entry.getValue() instanceof Boolean) && !(entry.getValue() instanceof String) && !NumericUtils.isNumeric(entry.getValue().toString())) {
          entry.setValue(JsonUtils.formatValue(entry.getValue(), false));
        }
      }
    }

    // Enqueued with true, where touch, log and network events pass false.
    userGeneralEvents.enqueue(generalEvent, true);
  }

  public boolean addUserTrace(String userTraceName, TraceEvent event) {
    //app is in critical low memory
    if (!DiskMemoryLevel.isNormal(JalvibexCore.getInstance().getDiskMemoryLevel())) {
      return false;
    }

    // A name with three leading underscores and more after them is a system trace: "___cpu" goes
    // to addSystemTrace as "cpu", while "___" alone stays a user trace. Such events must pass both
    // the isNormal check here and the Critical check there.
    if (userTraceName != null && userTraceName.startsWith("___") && userTraceName.length() > 3) {
      String systemTraceName = userTraceName.substring(3);
      return addSystemTrace(systemTraceName, event);
    }

    return userTraces.addEvent(userTraceName, event);
  }

  public void sendUserTraces(List<String> userTraces, long toTimeStamp, String opId, String sessionId) {
    this.userTraces.writeTraces(mapPaths(EventType.UserTraces, userTraces), toTimeStamp, opId, sessionId);
  }

  public Object getSystemTraceValue(String name) {
    return systemTraces.getValue(name);
  }

  /**
   * At Critical, every trace except disk_memory_level goes unstored: the listener is still
   * notified and false is returned. disk_memory_level is stored at every level.
   */
  public boolean addSystemTrace(String traceName, TraceEvent event) {
    //app is in critical low memory
    if (!"disk_memory_level".equals(traceName) && JalvibexCore.getInstance().getDiskMemoryLevel() == DiskMemoryLevel.Critical) {
      systemTraces.notifyListener(traceName, event);
      return false;
    }

    // Runs before storing, so a "view" value is stored in its short form.
    stripXamarinClassName(traceName, event);
    return systemTraces.addEvent(traceName, event);
  }

  public void sendSystemTraces(List<String> systemTraces, long toTimeStamp, String opId, String sessionId) {
    this.systemTraces.writeTraces(mapPaths(EventType.SystemTraces, systemTraces), toTimeStamp, opId, sessionId);
  }

  public void setSystemTraceSink(EventSink eventSink) {
    this.systemTraces.setListener(eventSink);
  }

  /**
   * Returns latest timestamp among all traces
   */
  public long saveSystemTraces(List<String> systemTraces) throws IOException {
    // Any IOException from finding the timestamp propagates to the caller.
    return this.systemTraces.findMaxTimestamp(mapPaths(EventType.SystemTraces, systemTraces));
  }

  /**
   * Passes the given time offset to every recorder.
   */
  public void setTimeOffset(long offset) {
    for (BufferedFileWriter recorder : recorders.values()) {
      recorder.setTimestamp(offset);
    }
  }

  /**
   * Returns the first timestamp reported by any recorder, or the current time if none has one.
   */
  public long getLatestTimestamp() {
    // Iteration follows HashMap order, so which writer's timestamp is returned when several have
    // one is not fixed.
    for (BufferedFileWriter recorder: recorders.values()) {
      if (recorder != null) {
        Long timestamp = recorder.getTimestamp();
        if (timestamp != null) {
          return timestamp;
        }
      }
    }
    return System.currentTimeMillis();
  }

  /**
   * The event string is passed to toPath where a session id is expected, so each of the ten mapped
   * writers gets a path built from it. The global flag and true are passed through unchanged.
   */
  public void addEventToAll(String event, long timestamp, boolean global) {
    CaptureStorage store = JalvibexCore.getInstance().getStorage();
    for (Map.Entry<EventType, BufferedFileWriter> entry : recorders.entrySet()) {
      String path = EventType.toPath(entry.getKey(), store, event);
      entry.getValue().process(path, timestamp, global, true);
    }
  }

  /**
   * The current time in milliseconds is the key for a new internal log path. The path's file name
   * is registered with storage only when the collector accepts the path, that is when process
   * returns true. rezero is passed through.
   */
  public void rotateSession(boolean rezero) {
    //create new path
    String key = String.valueOf(System.currentTimeMillis());
    String path = JalvibexCore.getInstance().getStorage().logPath(key);
    //assign path to internal log
    if (internalLogs.process(path, null, true, rezero)) {
      JalvibexCore.getInstance().getStorage().registerKey(PathUtils.getName(path));
    }
  }

  /**
   * True when the file name of the internal log's current path equals sessionId; false when there
   * is no current path.
   */
  public boolean matchesSession(String sessionId) {
    if (internalLogs == null) {
      return false;
    }
    String path = internalLogs.getFilePath();
    if (path == null) {
      return false;
    }
    return ObjectUtils.objectsEqual(PathUtils.getName(path), sessionId);
  }

  public void addTouchEvent(TouchEvent event) {
    //app is in critical low memory
    if (!DiskMemoryLevel.isNormal(JalvibexCore.getInstance().getDiskMemoryLevel())) {
      return;
    }

    touchEvents.enqueue(event, false);
  }

  public void addViewTreeEvent(ViewTreeEvent event) {
    //app is in critical low memory
    if (!DiskMemoryLevel.isNormal(JalvibexCore.getInstance().getDiskMemoryLevel())) {
      return;
    }

    viewTree.addViewTree(event, false);
  }

  /**
   * Skip-frame events are read from the skipped-frames files of the same sessions and handed in as
   * extra events. When SdkBridge.isAllowed is true, an empty list is used instead. The path
   * argument takes the place where other send methods pass opId.
   */
  public void sendTouchEvents(List<String> touches, long toTimeStamp, String path, String sessionId) {
    List<Event> skipFrameEvents;
    if (SdkBridge.isAllowed(sessionId)) {
      skipFrameEvents = Collections.emptyList();
    } else {
      skipFrameEvents = skippedFrames.loadSkipFrames(
          mapPaths(EventType.SkippedFrames, touches),
          toTimeStamp,
          sessionId);
    }
    this.touchEvents.addEvents(mapPaths(EventType.TouchEvents, touches), toTimeStamp, path, skipFrameEvents, sessionId);
  }

  public void sendSkippedFrames(List<String> skippedFrames, long toTimeStamp, String opId, String sessionId) {
    this.skippedFrames.exportEvents(mapPaths(EventType.SkippedFrames, skippedFrames), toTimeStamp, opId, sessionId);
  }

  public void sendViewTree(List<String> viewTree, long toTimeStamp, String opId, String sessionId) {
    // Flushes the writer first, then sends from the mapped files.
    this.viewTree.flush();
    this.viewTree.sendViewTrees(mapPaths(EventType.ViewTree, viewTree), toTimeStamp, opId, sessionId);
  }

  /**
   * Sets the snapshot provider of the system trace cache; setSystemTraceSink sets its listener
   * instead.
   */
  public void setTraceListener(MapSource traceProvider) {
    this.systemTraces.setSnapshotProvider(traceProvider);
  }

  public void addSkippedFrame(SkipFrameEvent skipFrameEvent) {
    //app is in critical low memory
    if (!DiskMemoryLevel.isNormal(JalvibexCore.getInstance().getDiskMemoryLevel())) {
      return;
    }

    this.skippedFrames.enqueue((Event) skipFrameEvent, false);
  }
}
