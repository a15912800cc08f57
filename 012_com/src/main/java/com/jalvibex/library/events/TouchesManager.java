package com.jalvibex.library.events;

import com.jalvibex.library.JalvibexEnvironment;
import com.jalvibex.library.serverapi.data.event.TouchEvent;
import com.jalvibex.library.serverapi.data.event.TouchFile;

import java.io.IOException;
import java.util.List;

class TouchesManager extends SimpleEventsStore<TouchEvent> {

    private static final String sLogTag = TouchesManager.class.getSimpleName();

    public TouchesManager() {
        super(sLogTag);
    }

    @Override
    public String getEventsJson(List<String> filePaths, long minTimestamp) throws IOException {
        TouchFile result = new TouchFile();
        result.version = 1;

        waitForCloseFileFuture(sLogTag);

        result.events = getEvents(filePaths, minTimestamp);

        return JalvibexEnvironment.getInstance().getGson().toJson(result);
    }
}
