package com.jalvibex.library.events.gatherer;

import com.jalvibex.library.serverapi.data.event.NetworkEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Update network event by adding missing body if it was captured separately.
 */
public class SetBodyEventUpdater implements EventUpdater<NetworkEvent> {
    private final HashMap<String, List<NetworkEvent>> mIdToEventSupplementsMap = new HashMap<>();

    /**
     * Constructor.
     *
     * @param eventSupplements List of network events with underlying custom objects with HTTP body.
     */
    public SetBodyEventUpdater(List<NetworkEvent> eventSupplements) {
        if (eventSupplements != null) {
            for (NetworkEvent event : eventSupplements) {
                // Several supplements can share one id. They are kept in input order.
                List<NetworkEvent> existingList = mIdToEventSupplementsMap.get(event.id);
                if (existingList == null) {
                    existingList = new ArrayList<>();
                }
                existingList.add(event);

                mIdToEventSupplementsMap.put(event.id, existingList);
            }
        }
    }

    @Override
    public NetworkEvent update(NetworkEvent event) {
        // Events with no supplement for their id pass through unchanged.
        List<NetworkEvent> supplements = mIdToEventSupplementsMap.get(event.id);
        if (supplements == null) {
            return event;
        }

        // Search for an event supplement that has the same type and custom object. If found,
        // update original event's timestamp and return it instead to be saved.
        for (NetworkEvent supplement : supplements) {
            // The first match in list order wins. The supplement itself is changed and returned,
            // so a later event with the same id and type gets the same object again.
            if (supplement != null && supplement.custom != null && event.type.equals(supplement.type)) {
                supplement.timestamp = event.timestamp;
                return supplement;
            }
        }

        return event;
    }

}
