package com.jalvibex.library.network;

import com.jalvibex.library.network.data.JalvibexNetworkEvent;

/** Receives the network events a NetworkEventFilter keeps. */
public interface NetworkEventListener {
    void onEvent(JalvibexNetworkEvent event);
}
