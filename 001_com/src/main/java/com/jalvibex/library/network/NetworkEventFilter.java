package com.jalvibex.library.network;

import com.jalvibex.library.network.data.JalvibexNetworkEvent;

/**
 * The app's filter of captured network events (Jalvibex.setNetworkEventFilter). For each event it
 * passes on to the listener what is to be kept; an event it does not pass on is dropped.
 */
public interface NetworkEventFilter {
    void filter(JalvibexNetworkEvent event, NetworkEventListener listener);
}
