/*
 * Facade that owns one event store per kind of data and routes incoming events to them. Network
 * events are split by their supplement flag, and internal logs are split by scope. The DataType
 * map ties each kind to its store, so setMaxTimestamp, setEventsFilePath and closeEventsFiles act
 * on all mapped stores. The generation internal-log store is not in that map and gets its path
 * only from setGenerationEventFilePath. Export methods turn caller-supplied file templates into
 * per-type paths through getPaths and the ResourceStore. The matching store then writes them out.
 * Touch and network exports first gather skipped frames or supplements and pass them to the main
 * writer.
 */
package com.jalvibex.library.events.manager;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.data.SkipFrameEvent;
import com.jalvibex.library.events.JalvibexLogLevel;
import com.jalvibex.library.events.TracesListener;
import com.jalvibex.library.events.TracesProvider;
import com.jalvibex.library.events.gatherer.ListEventsGatherer;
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

public class EventsManager implements UserEventsManager
{
    /**
     * Application state whose string form is lowercase, for example "foreground".
     */
    public enum AppState {
        Foreground ( "foreground" ),
        Background ( "background" );

        private String mStringValue;
        AppState( String stringValue ) {
            mStringValue = stringValue;
        }
        public String toString() {
            return mStringValue;
        }
        /**
         * Linear match against each constant's string form. "background" gives Background; any
         * other value, null included, gives null.
         */
        public static AppState fromStringValue( String value ) {
            for ( AppState state : AppState.values() ) {
                if ( state.toString().equals( value ) ) {
                    return state;
                }
            }
            return null;
        }
    }

    /**
     * Capture state whose toString gives the lowercase name, such as "paused".
     */
    public enum Capture {
        Paused ( "paused" ), Active ( "active" );

        private String mStringValue;
        Capture( String stringValue ) {
            mStringValue = stringValue;
        }
        public String toString() {
            return mStringValue;
        }
    }

    /**
     * Keys of the store map, and also the selector for the ResourceStore path method used for each
     * kind.
     */
    private enum DataType
    {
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

        ;

        /**
         * Picks the ResourceStore method that builds this kind's path from a generation and a
         * template. Every current constant has a case, so the final null is reached only by a
         * constant that has none.
         */
        public static String getFilePath( DataType type, ResourceStore resourceStore, int generation, String fileTemplate )
        {
            switch ( type ) {
                case UserTraces: {
                    return resourceStore.getUserTracesFilePath( generation, fileTemplate );
                }
                case SystemTraces: {
                    return resourceStore.getSystemTracesFilePath( generation, fileTemplate );
                }
                case TouchEvents: {
                    return resourceStore.getTouchesFilePath( generation, fileTemplate );
                }
                case UserGeneralEvents: {
                    return resourceStore.getUserGeneralEventsFilePath( generation, fileTemplate );
                }
                case SystemGeneralEvents: {
                    return resourceStore.getSystemGeneralEventsFilePath( generation, fileTemplate );
                }
                case Logs: {
                    return resourceStore.getLogsFilePath( generation, fileTemplate );
                }
                case InternalLogs: {
                    return resourceStore.getInternalLogsFilePath( generation, fileTemplate );
                }
                case NetworkEvents: {
                    return resourceStore.getNetworkEventsFilePath( generation, fileTemplate );
                }
                case NetworkEventsSupplements: {
                    return resourceStore.getNetworkEventsSupplementsFilePath( generation, fileTemplate );
                }
                case SkippedFrames: {
                    return resourceStore.getSkippedFramesFilePath( generation, fileTemplate );
                }
                default: break;
            }
            return null;
        }
    }

    private static final String sLogTag = EventsManager.class.getSimpleName();

    private final TracesManager mSystemTracesManager;
    private final TracesManager mUserTracesManager;
    private final TouchesManager mTouchesManager;
    private final GeneralEventsManager mSystemEventsManager;
    private final GeneralEventsManager mUserEventsManager;
    private final LogsManager mLogsManager;
    /**
     * Holds fragment-scope internal logs; it is the store mapped under InternalLogs.
     */
    private final InternalLogsManager mFragmentInternalLogsManager;
    private final NetworkEventsManager mNetworkEventsManager;
    private final NetworkEventsManager mNetworkEventsSupplementsManager;
    /**
     * HashMap iteration order is unspecified, so the fan-out methods visit stores in no fixed
     * order.
     */
    private final HashMap<DataType, BaseEventsStore> mDataTypeToManagerMap = new HashMap<>();
    /**
     * Generation-scope internal logs; it is left out of the map, so the max timestamp,
     * per-fragment paths and closeEventsFiles never reach it.
     */
    private final InternalLogsManager mGenerationInternalLogsManager;
    private final SkippedFramesManager mSkippedFramesManager;


    public EventsManager()
    {
        mSystemTracesManager = new TracesManager();
        mUserTracesManager = new TracesManager();
        mTouchesManager = new TouchesManager();
        mSystemEventsManager = new GeneralEventsManager();
        mUserEventsManager = new GeneralEventsManager();
        mLogsManager = new LogsManager();
        mFragmentInternalLogsManager = new InternalLogsManager();
        mNetworkEventsManager = new NetworkEventsManager();
        mNetworkEventsSupplementsManager = new NetworkEventsManager();
        mGenerationInternalLogsManager = new InternalLogsManager();
        mSkippedFramesManager = new SkippedFramesManager();

        mDataTypeToManagerMap.put( DataType.SystemTraces, mSystemTracesManager );
        mDataTypeToManagerMap.put( DataType.UserTraces, mUserTracesManager );
        mDataTypeToManagerMap.put( DataType.TouchEvents, mTouchesManager );
        mDataTypeToManagerMap.put( DataType.SystemGeneralEvents, mSystemEventsManager );
        mDataTypeToManagerMap.put( DataType.UserGeneralEvents, mUserEventsManager );
        mDataTypeToManagerMap.put( DataType.Logs, mLogsManager );
        mDataTypeToManagerMap.put( DataType.InternalLogs, mFragmentInternalLogsManager );
        mDataTypeToManagerMap.put( DataType.NetworkEvents, mNetworkEventsManager );
        mDataTypeToManagerMap.put( DataType.NetworkEventsSupplements, mNetworkEventsSupplementsManager );
        mDataTypeToManagerMap.put( DataType.SkippedFrames, mSkippedFramesManager );

        // Registers the built-in system traces once all stores exist.
        registerSystemTraces();
    }

    public void addNetworkEvents( NetworkEvent event )
    {
        // Copies the reason from the custom part onto the event itself before it is stored.
        if ( event.custom != null ) {
            event.no_body_reason = event.custom.no_body_reason;
        }

        // Supplements and primary network events are kept in separate stores and separate files.
        if ( event.isSupplement ) {
            mNetworkEventsSupplementsManager.addEvent( event, false );
        } else {
            mNetworkEventsManager.addEvent( event, false );
        }
    }

    public void writeNetworkEventsJson( int generation, List<String> filePaths, long fromTimestampMillis, String outputFilePath ) throws IOException
    {
        final ListEventsGatherer<NetworkEvent> gatherer = new ListEventsGatherer<>();

        // Supplements are read fully into memory first, then passed with the primary network paths
        // to the single output writer.
        final List<String> networkEventsSupplementsPaths = getPaths( DataType.NetworkEventsSupplements, generation, filePaths );
        mNetworkEventsSupplementsManager.getEvents( networkEventsSupplementsPaths, fromTimestampMillis, gatherer );
        final List<String> networkEventsPaths = getPaths( DataType.NetworkEvents, generation, filePaths );
        mNetworkEventsManager.writeEventsToFile( networkEventsPaths, fromTimestampMillis, outputFilePath, gatherer.getAll() );
    }

    public void addLog( String message )
    {
        addLog( message, null );
    }

    public void addLog( String message, JalvibexLogLevel logLevel )
    {
        if ( logLevel == null ) {
            // A missing level falls back to the log store's default, Info.
            logLevel = mLogsManager.getDefaultLogLevel();
        }

        LogEvent event = new LogEvent().withLevel( logLevel.getIntValue() ).withMessage( message );
        mLogsManager.addEvent( event, false );
    }

    public void addLogs( List<LogEvent> logsList )
    {
        mLogsManager.addEvents( logsList );
    }

    public void addLog( LogEvent logEvent )
    {
        mLogsManager.addEvent( logEvent, false );
    }

    public void addInternalLog( InternalLogEvent event )
    {
        // Only Fragment scope goes to the fragment store; every other scope, null included, goes
        // to the generation store.
        if ( event.scope == Scope.Fragment ) {
            mFragmentInternalLogsManager.addEvent( event, false );
        } else {
            mGenerationInternalLogsManager.addEvent( event, false );
        }
    }

    public void writeLogsToFile( int generation, List<String> filePaths, long fromTimestampMillis, String outputFilePath ) throws IOException
    {
        final List<String> finalFilePaths = getPaths( DataType.Logs, generation, filePaths );
        mLogsManager.writeEventsToFile( finalFilePaths, fromTimestampMillis, outputFilePath );
    }

    public String getInternalLogsJson( int generation, List<String> filePaths, long fromTimestampMillis ) throws IOException
    {
        // Any exception is caught here, not only IOException, so the caller always receives JSON.
        try {
            // Internal logs
            final List<String> fragmentsLogFilePaths = getPaths( DataType.InternalLogs, generation, filePaths );
            final InternalLogFile fragmentsLogFile = mFragmentInternalLogsManager.getInternalLogFile( fragmentsLogFilePaths, fromTimestampMillis );

            // Generation-scope logs
            // Now we have to take full generation logs regardless the value of fromTimestampMillis
            final List<String> generationsLogFilePaths = getPaths( JalvibexEnvironment.getInstance().getResourceStore().getSortedGenerationsLogFiles( true ) );
            // Timestamp 0 takes every generation log, whatever the requested start.
            final InternalLogFile generationsLogFile = mGenerationInternalLogsManager.getInternalLogFile( generationsLogFilePaths, 0 );

            // Generation logs are appended after the fragment logs, in the fragment file's list.
            fragmentsLogFile.logs.addAll( generationsLogFile.logs );

            return JalvibexEnvironment.getInstance().toJson( fragmentsLogFile );

        } catch ( Exception e ) {
            // On failure the reply is a version-1 file holding one entry, the logged failure
            // itself.
            final InternalLogEvent event = LogWrapper.logException( sLogTag, "Failed to get internal log for sending", e, Scope.Generation );
            InternalLogFile file = new InternalLogFile();
            file.version = 1;
            file.logs = new ArrayList<>();
            file.logs.add( event );
            return JalvibexEnvironment.getInstance().toJson( file );
        }
    }

    public void addSystemEvent( GeneralEvent event, boolean canBypassBlock )
    {
        // canBypassBlock is passed through to the store; user events always pass false.
        mSystemEventsManager.addEvent( event, canBypassBlock );
    }

    public void writeSystemEventsToFile( int generation, List<String> filePaths, long fromTimestampMillis, String outputFilePath ) throws IOException
    {
        final List<String> finalFilePaths = getPaths( DataType.SystemGeneralEvents, generation, filePaths );
        mSystemEventsManager.writeEventsToFile( finalFilePaths, fromTimestampMillis, outputFilePath );
    }

    public void writeUserEventsToFile( int generation, List<String> filePaths, long fromTimestampMillis, String outputFilePath ) throws IOException
    {
        final List<String> finalFilePaths = getPaths( DataType.UserGeneralEvents, generation, filePaths );
        mUserEventsManager.writeEventsToFile( finalFilePaths, fromTimestampMillis, outputFilePath );
    }

    @Override
    public void addUserEvent( GeneralEvent event )
    {
        mUserEventsManager.addEvent( event, false );
    }

    @Override
    public boolean addUserTraceEvent( String traceName, TraceEvent traceEvent )
    {
        // Returns the store's result, which tells whether the trace event was accepted.
        return mUserTracesManager.addTrace( traceName, traceEvent );
    }

    public void writeUserTracesToFile( int generation, List<String> filePaths, long fromTimestampMillis, String outputFilePath ) throws IOException
    {
        final List<String> finalFilePaths = getPaths( DataType.UserTraces, generation, filePaths);
        mUserTracesManager.writeEventsToFile( finalFilePaths, fromTimestampMillis, outputFilePath );
    }

    public Object getLastSystemTraceValue( String traceName )
    {
        return mSystemTracesManager.getLastTraceValue( traceName );
    }

    public boolean addSystemTrace( String traceName, TraceEvent traceEvent )
    {
        return mSystemTracesManager.addTrace( traceName, traceEvent );
    }

    public void writeSystemTracesToFile( int generation, List<String> filePaths, long fromTimestampMillis, String outputFilePath ) throws IOException
    {
        final List<String> finalFilePaths = getPaths( DataType.SystemTraces, generation, filePaths );
        mSystemTracesManager.writeEventsToFile( finalFilePaths, fromTimestampMillis, outputFilePath );
    }

    public void setSystemTracesListener( TracesListener listener )
    {
        mSystemTracesManager.setListener( listener );
    }

    public void setMaxTimestamp( long maxTimestamp )
    {
        // Applies the same upper limit to every mapped store; the generation store keeps no limit.
        for ( BaseEventsStore manager : mDataTypeToManagerMap.values() ) {
            manager.setMaxTimestamp( maxTimestamp );
        }
    }

    public void setEventsFilePath( String fileTemplate, long startTimestamp, boolean isFirstInGeneration )
    {
        final ResourceStore resourceStore = JalvibexEnvironment.getInstance().getResourceStore();
        for ( Map.Entry<DataType, BaseEventsStore> entry : mDataTypeToManagerMap.entrySet() ) {
            // Each store gets its own path in the current bundle generation, all built from the
            // same template.
            final String filePath = DataType.getFilePath( entry.getKey(), resourceStore, resourceStore.getCurrentBundleGeneration(), fileTemplate );
            // startTimestamp and isFirstInGeneration go unchanged to every mapped store.
            entry.getValue().setEventsFilePath( filePath, startTimestamp, isFirstInGeneration );
        }
    }

    public void setGenerationEventFilePath( String bundleId )
    {
        final String filePath = JalvibexEnvironment.getInstance().getResourceStore().getGenerationInternalLogsFilePath( bundleId );
        // The generation store's path is keyed by bundle id and set with start 0, marked first in
        // its generation.
        mGenerationInternalLogsManager.setEventsFilePath( filePath, 0, true );
    }

    public void closeEventsFiles()
    {
        // Closes only the mapped stores; the generation store's file stays as it is.
        for ( BaseEventsStore manager : mDataTypeToManagerMap.values() ) {
            manager.closeEventsFile();
        }
    }

    public void addTouchEvent( TouchEvent event )
    {
        mTouchesManager.addEvent( event, false );
    }

    public void writeTouchEventsJson( int generation, List<String> filePaths, long fromTimestampMillis, String outputFilePath ) throws IOException
    {
        // Skipped frames are read first and handed to the touch writer, which writes them together
        // with the touch events.
        List<SkipFrameEvent> frames = mSkippedFramesManager.getEvents( getPaths( DataType.SkippedFrames, generation, filePaths ), fromTimestampMillis );
        mTouchesManager.writeEventsToFile( getPaths( DataType.TouchEvents, generation, filePaths ), fromTimestampMillis, outputFilePath, frames );
    }

    public void setSystemTracesProvider( TracesProvider tracesProvider )
    {
        mSystemTracesManager.setTracesProvider( tracesProvider );
    }

    public void addSkippedFrameEvent(SkipFrameEvent event){
        mSkippedFramesManager.addEvent(event, false);
    }

    private List<String> getPaths( File[] files )
    {
        // Keeps array order; a null array throws NullPointerException at files.length.
        List<String> resultList = new ArrayList<>( files.length );
        for ( File file : files ) {
            resultList.add( file.getPath() );
        }
        return resultList;
    }

    /**
     * Maps each template to this kind's path for the given generation, one for one and in order.
     * For example, two templates give two paths, and an empty list gives an empty list.
     */
    private List<String> getPaths( DataType dataType, int generation, List<String> filePaths )
    {
        final ResourceStore resourceStore = JalvibexEnvironment.getInstance().getResourceStore();

        List<String> result = new ArrayList<>( filePaths.size() );
        for ( int i = 0; i < filePaths.size(); ++i ) {
            result.add( DataType.getFilePath( dataType, resourceStore, generation, filePaths.get( i ) ) );
        }
        return result;
    }

    /**
     * Registers ten system traces: view, network and app_state are String traces, and the other
     * seven are Number traces.
     */
    private void registerSystemTraces()
    {
        Trace trace = new Trace().withType( Trace.Type.String.toString() ).withName( "view" );
        mSystemTracesManager.registerTrace( trace );

        trace = new Trace().withType( Trace.Type.Number.toString() ).withName( "cpu" );
        mSystemTracesManager.registerTrace( trace );

        trace = new Trace().withType( Trace.Type.Number.toString() ).withName( "app_cpu" );
        mSystemTracesManager.registerTrace( trace );

        trace = new Trace().withType( Trace.Type.Number.toString() ).withName( "ram_mem_system_free" );
        mSystemTracesManager.registerTrace( trace );

        trace = new Trace().withType( Trace.Type.Number.toString() ).withName( "disk_mem_free" );
        mSystemTracesManager.registerTrace( trace );

        trace = new Trace().withType( Trace.Type.Number.toString() ).withName( "sd_card_total" );
        mSystemTracesManager.registerTrace( trace );

        trace = new Trace().withType( Trace.Type.Number.toString() ).withName( "sd_card_free" );
        mSystemTracesManager.registerTrace( trace );

        trace = new Trace().withType( Trace.Type.String.toString() ).withName( "network" );
        mSystemTracesManager.registerTrace( trace );

        trace = new Trace().withType( Trace.Type.String.toString() ).withName( "app_state" );
        mSystemTracesManager.registerTrace( trace );

        trace = new Trace().withType( Trace.Type.Number.toString() ).withName( "orientation" );
        mSystemTracesManager.registerTrace( trace );
    }
}
