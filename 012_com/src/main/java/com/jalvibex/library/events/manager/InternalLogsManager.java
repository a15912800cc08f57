/*
 * Store for internal log events that caps how many are added per fragment file. A counter is reset
 * each time a new file path is set. Events numbered 0 to 199 are added as they are. At a count of
 * 200, a copy of the event carrying a fixed "too many" message is added. Once the count exceeds
 * 200, events are rejected. With successful adds, a file holds at most 201 events, and the last is
 * that notice. Events past the max timestamp are rejected before they count.
 */
package com.jalvibex.library.events.manager;

import com.jalvibex.library.events.gatherer.ListEventsGatherer;
import com.jalvibex.library.serverapi.data.event.InternalLogEvent;
import com.jalvibex.library.serverapi.data.event.InternalLogFile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

class InternalLogsManager extends SimpleEventsStore<InternalLogEvent>
{
    private static final int EVENTS_FILE_VERSION = 1;
    private static final int MAX_EVENTS_IN_FRAGMENT = 200;

    private static final String sLogTag = InternalLogsManager.class.getSimpleName();

    /**
     * Successful adds since the last path change; it is volatile, so other threads read the latest
     * value.
     */
    private volatile int mEventsInFragmentCount;


    public InternalLogsManager()
    {
        super( sLogTag );
    }

    /**
     * Reads after any pending close and returns the object itself, so callers can merge lists
     * before rendering JSON.
     */
    public InternalLogFile getInternalLogFile( List<String> filePaths, long fromTimestampMillis ) throws IOException
    {
        final InternalLogFile result = new InternalLogFile();
        result.version = EVENTS_FILE_VERSION;

        waitForCloseFileFuture( sLogTag );
        final ListEventsGatherer<InternalLogEvent> gatherer = new ListEventsGatherer<>();
        getEvents( filePaths, fromTimestampMillis, gatherer );
        result.logs = new ArrayList<>(gatherer.getAll());

        return result;
    }

    @Override
    public String getEventsJson( List<String> filePaths, long fromTimestampMillis ) throws IOException
    {
        final InternalLogFile result = getInternalLogFile( filePaths, fromTimestampMillis );
        return result.toJsonObject().toString();
    }

    @Override
    public void writeEventsToFile( List<String> filePaths, long fromTimestampMillis, String outputFilePath ) throws IOException
    {
        writeEventsToFile( filePaths, fromTimestampMillis, outputFilePath, "events", EVENTS_FILE_VERSION );
    }

    @Override
    public void setEventsFilePath( String eventsFilePath, long startTimestamp, boolean isFirstInGeneration )
    {
        // Reset before switching paths, so the quota begins fresh for the new file.
        mEventsInFragmentCount = 0;
        super.setEventsFilePath( eventsFilePath, startTimestamp, isFirstInGeneration );
    }

    @Override
    protected boolean addEventInternal( InternalLogEvent event, boolean canBypassControlledZone )
    {
        // Late events are rejected before the quota check, so they never use up the quota.
        if ( !isActual( event ) ) {
            return false;
        }

        InternalLogEvent eventToAdd = event;
        // Exactly at the cap, the event is replaced by its notice copy; for example, the 201st
        // event becomes the "too many" entry.
        if ( mEventsInFragmentCount == MAX_EVENTS_IN_FRAGMENT ) {
            // The message is set on a copy, so the event object the caller passed in is not the
            // one changed.
            eventToAdd = new InternalLogEvent( event );
            eventToAdd.withMessage( "Too many internal logs for the fragment." );
        } else if ( mEventsInFragmentCount > MAX_EVENTS_IN_FRAGMENT ) {
            return false;
        }

        final boolean isEventAdded = super.addEventInternal( eventToAdd, canBypassControlledZone );
        // Only successful adds count. If the notice fails, the count stays at 200 and the next
        // event becomes the notice.
        if ( isEventAdded ) {
            ++mEventsInFragmentCount;
        }
        return isEventAdded;
    }
}
