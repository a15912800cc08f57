package com.jalvibex.library.interception.logs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.common.Poolable;
import com.jalvibex.library.contracts.exchange.LogEvent;
import com.jalvibex.library.contracts.internal.LogSource;
import com.jalvibex.library.contracts.options.LogLevel;

import java.util.ArrayDeque;

/**
 * A reusable log event for the listeners of LogEventHub. obtain() takes one from a small pool (or
 * makes one), recycle() clears it and puts it back, so a listener must not keep it past its call.
 */
final class PooledLogEvent implements LogEvent, Poolable<ArrayDeque<PooledLogEvent>> {
    private static final int MAX_POOL_SIZE = 16;
    private static final ArrayDeque<PooledLogEvent> POOL = new ArrayDeque<>();

    private long timestamp;
    private LogLevel level;
    private String message;
    private LogSource source;
    private ArrayDeque<PooledLogEvent> owningPool;

    private PooledLogEvent() {}

    @NonNull
    static PooledLogEvent obtain(long timestamp, LogLevel level, String message, @Nullable String tag, LogSource source) {
        PooledLogEvent event;
        synchronized (POOL) {
            event = POOL.poll();
        }
        if (event == null) {
            event = new PooledLogEvent();
        }
        event.setOwningPool(POOL);
        event.timestamp = timestamp;
        event.level = level;
        event.message = message;
        event.source = source;
        return event;
    }

    @Override
    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public LogSource getLogSource() {
        return source;
    }

    @Nullable
    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public void setMessage(@Nullable String message) {
        this.message = message;
    }

    @Override
    public LogLevel getLevel() {
        return level;
    }

    @Override
    public void setLevel(LogLevel level) {
        this.level = level;
    }

    @Override
    public void recycle() {
        ArrayDeque<PooledLogEvent> pool = owningPool;
        timestamp = 0;
        level = null;
        message = null;
        source = null;
        owningPool = null;
        if (pool != null) {
            synchronized (pool) {
                if (pool.size() < MAX_POOL_SIZE) {
                    pool.push(this);
                }
            }
        }
    }

    @Override
    public void setOwningPool(@Nullable ArrayDeque<PooledLogEvent> pool) {
        this.owningPool = pool;
    }
}
