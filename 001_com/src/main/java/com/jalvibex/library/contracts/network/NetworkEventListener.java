package com.jalvibex.library.contracts.network;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.jalvibex.library.contracts.exchange.NetworkEvent;

@Keep
public interface NetworkEventListener {
    /**
     * The event is non-null by contract; isFiltered comes with every call.
     */
    void onNetworkEvent(@NonNull final NetworkEvent event, final boolean isFiltered);
}
