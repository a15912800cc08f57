package com.jalvibex.library;

import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Puts the separately captured network-event supplements (the events whose custom part carries the
 * bodies) in place of the events they belong to: same id and type. A supplement takes the event's
 * timestamp. Events with no supplement pass unchanged; a null list changes nothing.
 */
class AttachmentsInfo implements Transformer<Object, Object> {
    private final HashMap<String, List<NetworkEvent>> supplementsById = new HashMap<>();

    AttachmentsInfo(List supplements) {
        if (supplements != null) {
            for (Object item : supplements) {
                if (!(item instanceof NetworkEvent)) continue;
                NetworkEvent supplement = (NetworkEvent) item;
                List<NetworkEvent> list = supplementsById.get(supplement.id);
                if (list == null) {
                    list = new ArrayList<>();
                    supplementsById.put(supplement.id, list);
                }
                list.add(supplement);
            }
        }
    }

    @Override
    public Object transform(Object value) {
        if (!(value instanceof NetworkEvent)) {
            return value;
        }
        NetworkEvent event = (NetworkEvent) value;
        List<NetworkEvent> supplements = supplementsById.get(event.id);
        if (supplements != null) {
            for (NetworkEvent supplement : supplements) {
                if (supplement.custom != null && ObjectUtils.objectsEqual(event.type, supplement.type)) {
                    supplement.timestamp = event.timestamp;
                    return supplement;
                }
            }
        }
        return event;
    }

    @Override
    public boolean isReady() {
        return false;
    }
}
