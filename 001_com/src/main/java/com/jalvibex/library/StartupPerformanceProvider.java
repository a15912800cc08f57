package com.jalvibex.library;

import android.os.Build;
import android.os.Process;
import android.os.SystemClock;

import androidx.annotation.NonNull;

import com.jalvibex.library.adapters.JalvibexAppStartupDispatcher;
import com.jalvibex.library.contracts.options.OptionsContainer;
import com.jalvibex.library.contracts.performance.PerformanceProvider;
import com.jalvibex.library.contracts.performance.SpanFactory;
import com.jalvibex.library.contracts.performance.SpanStatus;
import com.jalvibex.library.contracts.performance.StartupEventConsumer;
import com.jalvibex.library.contracts.performance.StartupEventType;
import com.jalvibex.library.contracts.performance.Transaction;
import com.jalvibex.library.performance.JalvibexPerformanceCoordinator;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * App startup: an "app.start" transaction from the process start; the startup events that
 * JalvibexAppStartupDispatcher buffered (and those recorded later, drained as they come) become
 * its child spans, each start event paired with the next end event of its kind and site; the
 * first ACTIVITY_END finishes the transaction.
 */
public final class StartupPerformanceProvider implements PerformanceProvider, StartupEventConsumer {
    private final Map<String, NestedSpan> openSpans = new HashMap<>();
    private TransactionImpl transaction;
    private volatile boolean running;

    @NonNull
    @Override
    public String getId() {
        return "startup";
    }

    @Override
    public void launch(@NonNull OptionsContainer optionsContainer, @NonNull SpanFactory factory) {
        running = true;
        long startMs = SystemClock.elapsedRealtime();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            startMs = Process.getStartElapsedRealtime();
        }
        Transaction started = JalvibexPerformanceCoordinator.getInstance().startDetachedTransactionRetroactive(
                "app.start", "app.start", System.currentTimeMillis() - (SystemClock.elapsedRealtime() - startMs), startMs * 1_000_000L);
        synchronized (this) {
            openSpans.clear();
            transaction = started instanceof TransactionImpl ? (TransactionImpl) started : null;
        }
        JalvibexAppStartupDispatcher.drain(this);
        JalvibexAppStartupDispatcher.setOpportunisticDrainTrigger(() -> JalvibexAppStartupDispatcher.drain(this));
    }

    @Override
    public void stop() {
        running = false;
        JalvibexAppStartupDispatcher.setOpportunisticDrainTrigger(null);
        synchronized (this) {
            transaction = null;
            openSpans.clear();
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public synchronized void onEvent(long timestamp, @NonNull StartupEventType type, @NonNull String name, long milliseconds) {
        TransactionImpl current = transaction;
        if (current == null) {
            return;
        }
        boolean start = (type.getId() & 1) == 1;
        String kind = type.name().substring(0, type.name().lastIndexOf('_'));
        String key = kind + ':' + name;
        if (start) {
            openSpans.put(key, current.startChildSpanAt("startup." + kind.toLowerCase(Locale.ROOT), name, timestamp));
            return;
        }
        NestedSpan span = openSpans.remove(key);
        if (span != null) {
            span.finishAt(SpanStatus.OK, timestamp);
        }
        if (type == StartupEventType.ACTIVITY_END) {
            transaction = null;
            current.finishAt(SpanStatus.OK, timestamp);
        }
    }
}
