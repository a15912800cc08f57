/*
 * Passes each trace on to every registered listener in registration order, so several
 * TracesListener instances can sit where only one is expected.
 */
package com.jalvibex.library.events;

import java.util.ArrayList;
import java.util.List;

public class CompositeTracesListener implements TracesListener {
    private final List<TracesListener> mRegisteredListeners = new ArrayList<>();

    public CompositeTracesListener() {
    }

    public CompositeTracesListener(List<TracesListener> listeners) {
        mRegisteredListeners.addAll(listeners);
    }

    public void registerListener(TracesListener listener) {
        // Duplicates, by equals, are skipped here; the list-taking constructor does no such check.
        if ( !mRegisteredListeners.contains(listener) ) {
            mRegisteredListeners.add(listener);
        }
    }

    public void unregisterListener(TracesListener listener) {
        mRegisteredListeners.remove(listener);
    }

    @Override
    public void onTrace(String key, Object object) {
        for ( TracesListener item : mRegisteredListeners ) {
            item.onTrace(key, object);
        }
    }
}
