package com.jalvibex.library;

import java.util.ArrayList;
import java.util.List;

/**
 * Forwards each record to every listener in list order. The list is copied at construction, and an
 * exception from one listener stops the rest.
 */
public class CompositeListener implements EventSink
{
    private final List listeners = new ArrayList();

    public CompositeListener(List<EventSink> listeners) {
        this.listeners.addAll(listeners);
    }

    @Override
    public void accept(String methodSignature, Object methodClass) {
        for (EventSink t : (List<EventSink>) listeners) {
            t.accept(methodSignature, methodClass);
        }
    }
}
