package com.jalvibex.library;

import java.util.concurrent.TimeUnit;

/** A pool of idle connections shared by {@link HttpClient}s. */
public final class ConnectionPool {
    final okhttp3.ConnectionPool delegate;

    public ConnectionPool(int maxIdleConnections, long keepAliveDuration, TimeUnit timeUnit) {
        this.delegate = new okhttp3.ConnectionPool(maxIdleConnections, keepAliveDuration, timeUnit);
    }
}
