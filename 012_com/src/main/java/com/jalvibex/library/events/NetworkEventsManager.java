/*
 * Serializes recorded network events for upload. After the close-file wait, events from the named
 * files whose timestamp is at or after startTimestamp fill a version-1 NetworkEventFile, which the
 * environment's shared Gson instance turns into JSON. The constructor is protected, so instances
 * come only from this package or from subclasses.
 */
package com.jalvibex.library.events;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.serverapi.data.event.NetworkEvent;
import com.jalvibex.library.serverapi.data.event.NetworkEventFile;

import java.io.IOException;
import java.util.List;

class NetworkEventsManager extends SimpleEventsStore<NetworkEvent> {

    private static final String sLogTag = NetworkEventsManager.class.getSimpleName();

    protected NetworkEventsManager() {
        super(sLogTag);
    }

    @Override
    public String getEventsJson(List<String> fileNames, long startTimestamp) throws IOException {
        NetworkEventFile eventsFile = new NetworkEventFile();
        eventsFile.version = 1;

        waitForCloseFileFuture(sLogTag);
        eventsFile.events = getEvents(fileNames, startTimestamp);

        return JalvibexEnvironment.getInstance().getGson().toJson(eventsFile);
    }
}
