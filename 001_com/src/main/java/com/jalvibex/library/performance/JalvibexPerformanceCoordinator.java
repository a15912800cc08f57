package com.jalvibex.library.performance;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.VisibleForTesting;

import com.jalvibex.library.AdaptiveSampler;
import com.jalvibex.library.TransactionSnapshot;
import com.jalvibex.library.TransactionImpl;
import com.jalvibex.library.StartupPerformanceProvider;
import com.jalvibex.library.ViewPerformanceProvider;
import com.jalvibex.library.ActivityPerformanceProvider;
import com.jalvibex.library.FramePerformanceProvider;
import com.jalvibex.library.NetworkPerformanceProvider;
import com.jalvibex.library.ActiveSpanHolder;
import com.jalvibex.library.NestedSpan;
import com.jalvibex.library.DefaultSpans;
import com.jalvibex.library.NoopTransaction;
import com.jalvibex.library.adapters.JalvibexAppStartupDispatcher;
import com.jalvibex.library.capture.JalvibexCaptureCoordinator;
import com.jalvibex.library.contracts.options.OptionsContainer;
import com.jalvibex.library.contracts.performance.PerformanceDataConsumer;
import com.jalvibex.library.contracts.performance.PerformanceProvider;
import com.jalvibex.library.contracts.performance.Span;
import com.jalvibex.library.contracts.performance.SpanFactory;
import com.jalvibex.library.contracts.performance.Transaction;
import com.jalvibex.library.contracts.performance.TransactionListener;
import com.jalvibex.library.shared.logging.JalvibexLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Singleton coordinator for performance monitoring.
 * Manages performance providers and transaction lifecycle.
 *
 * Thread safety:
 * - running, enabled, sampleRate, dataConsumer use volatile for visibility
 * - activeTransactions synchronized, pinnedTransactions uses CopyOnWriteArrayList
 */
@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class JalvibexPerformanceCoordinator implements SpanFactory {

    private static final String LOG_TAG = "JalvibexPerformanceCoordinator";

    /**
     * Singleton instance, created lazily with double-checked locking.
     */
    private static volatile JalvibexPerformanceCoordinator instance;

    /**
     * Registered performance providers.
     */
    private final CopyOnWriteArraySet<PerformanceProvider> providers = new CopyOnWriteArraySet<>();

    /**
     * Active transactions being tracked.
     * Protected by synchronized block.
     */
    private final ArrayList<TransactionImpl> activeTransactions = new ArrayList<>(8);

    /**
     * Pinned transaction snapshots for the current capture.
     * Thread-safe list using CopyOnWriteArrayList for lock-free reads in callbacks.
     */
    private final CopyOnWriteArrayList<TransactionSnapshot> pinnedTransactions = new CopyOnWriteArrayList<>();

    /**
     * Transaction listeners that receive notifications on transaction completion.
     * Thread-safe list using CopyOnWriteArrayList for lock-free reads in callbacks.
     */
    private final CopyOnWriteArrayList<TransactionListener> transactionListeners = new CopyOnWriteArrayList<>();

    /**
     * Whether performance monitoring is currently running.
     * Volatile for visibility across threads.
     */
    private volatile boolean running;

    /**
     * Whether performance monitoring is enabled.
     * Volatile for visibility across threads.
     */
    private volatile boolean enabled;

    /**
     * Current sample rate (0.0-1.0). Volatile for visibility across threads.
     */
    private volatile float sampleRate;

    /**
     * Whether default providers have been registered (guard for multi-launch).
     */
    private volatile boolean defaultsRegistered;

    /**
     * Adaptive sampler for tail sampling. Volatile for visibility across threads.
     */
    private volatile AdaptiveSampler adaptiveSampler;

    /**
     * The performance data consumer provided by the capture coordinator.
     * Volatile for visibility across threads.
     */
    private volatile PerformanceDataConsumer dataConsumer;

    /**
     * Private constructor for singleton.
     */
    private JalvibexPerformanceCoordinator() {
    }

    /**
     * Get the singleton instance.
     * Uses double-checked locking for thread safety.
     *
     * @return Singleton instance
     */
    @NonNull
    public static JalvibexPerformanceCoordinator getInstance() {
        // The volatile field plus the second null check under the class lock ensure only one
        // instance is created and that other threads see it fully constructed.
        if (instance == null) {
            synchronized (JalvibexPerformanceCoordinator.class) {
                if (instance == null) {
                    instance = new JalvibexPerformanceCoordinator();
                }
            }
        }
        return instance;
    }

    /**
     * Register default performance providers.
     * Guarded by defaultsRegistered flag for safe multi-launch.
     */
    private void registerDefaultProviders() {
        // The flag is set before the providers are registered. stop() never clears the provider
        // set, so a later launch re-launches the same provider instances instead of adding new
        // ones.
        if (defaultsRegistered) {
            return;
        }
        defaultsRegistered = true;

        registerProvider(new ActivityPerformanceProvider());
        registerProvider(new ViewPerformanceProvider());
        registerProvider(new FramePerformanceProvider());
        registerProvider(new StartupPerformanceProvider());
        registerProvider(new NetworkPerformanceProvider());
    }

    /**
     * Start the performance coordinator.
     *
     * @param options The options container
     */
    public void launch(@NonNull OptionsContainer options) {
        // Cache options for fast access
        enabled = options.getOption("com.jalvibex.option.performance.enabled", Boolean.TRUE).booleanValue();
        // The default rate of 0.01 head-samples about 1 in 100 transactions.
        sampleRate = options.getOption("com.jalvibex.option.performance.sample-rate", Float.valueOf(0.01f)).floatValue();

        // When disabled, running is not set, so every factory method keeps returning no-op spans
        // and transactions and no provider is launched.
        if (!enabled) {
            JalvibexLogger.i(LOG_TAG, "Performance monitoring disabled");
            JalvibexAppStartupDispatcher.reset();
            return;
        }

        // Initialize adaptive sampler if enabled
        boolean adaptive = options.getOption("com.jalvibex.option.performance.adaptive-sampling", Boolean.TRUE).booleanValue();
        // The sampler is only consulted at completion, for transactions that lost the
        // head-sampling decision.
        if (adaptive) {
            adaptiveSampler = new AdaptiveSampler(0.5f);
        } else {
            adaptiveSampler = null;
        }

        // running is set before the providers launch so that a provider starting a transaction
        // during its own launch gets a real one rather than NoopTransaction.
        running = true;

        // Register default providers
        registerDefaultProviders();

        // Launch all providers
        for (PerformanceProvider provider : providers) {
            // A failing provider is logged and skipped so the rest still launch.
            try {
                provider.launch(options, this);
            } catch (Throwable e) {
                JalvibexLogger.e(LOG_TAG, "Failed to launch provider: " + provider.getId(), e);
            }
        }

        JalvibexLogger.i(LOG_TAG, "Performance coordinator launched with sample rate: " + sampleRate);
    }

    /**
     * Stop the performance coordinator.
     */
    public void stop() {
        // Cleared first so factory calls made while the providers shut down get no-op results.
        running = false;

        // Reset startup dispatcher so it can be re-launched
        JalvibexAppStartupDispatcher.reset();

        // Stop all providers
        for (PerformanceProvider provider : providers) {
            try {
                provider.stop();
            } catch (Throwable e) {
                JalvibexLogger.e(LOG_TAG, "Failed to stop provider: " + provider.getId(), e);
            }
        }

        // Transactions still open are only forgotten here. If they finish later,
        // handleSpanFinished still runs and its remove finds nothing.
        synchronized (activeTransactions) {
            activeTransactions.clear();
        }

        pinnedTransactions.clear();

        // Clear cached state for clean restart on next launch
        dataConsumer = null;
        adaptiveSampler = null;

        JalvibexLogger.i(LOG_TAG, "Performance coordinator stopped");
    }

    /**
     * Register a performance provider.
     *
     * @param provider The provider to register
     */
    public void registerProvider(@NonNull PerformanceProvider provider) {
        providers.add(provider);
    }

    /**
     * Add a transaction listener that receives notifications on transaction completion.
     *
     * @param listener The listener to add
     */
    public void addTransactionListener(@NonNull TransactionListener listener) {
        // addIfAbsent keeps one listener from being notified twice per transaction.
        transactionListeners.addIfAbsent(listener);
    }

    /**
     * Remove a transaction listener.
     *
     * @param listener The listener to remove
     */
    public void removeTransactionListener(@NonNull TransactionListener listener) {
        transactionListeners.remove(listener);
    }

    /**
     * Unregister a performance provider by ID.
     * Stops the provider before removing it from the registry.
     *
     * @param id The provider ID to unregister
     */
    public void unregisterProvider(@NonNull String id) {
        // The set iterates over a snapshot, so removing during the loop is allowed. Only the first
        // provider with a matching ID is stopped and removed.
        for (PerformanceProvider provider : providers) {
            if (id.equals(provider.getId())) {
                try {
                    provider.stop();
                } catch (Throwable e) {
                    JalvibexLogger.e(LOG_TAG, "Failed to stop provider during unregister: " + id, e);
                }
                providers.remove(provider);
                return;
            }
        }
    }

    /**
     * Check if performance monitoring is running.
     *
     * @return true if running
     */
    public boolean isRunning() {
        return running;
    }

    /**
     * Check if performance monitoring is enabled.
     *
     * @return true if enabled
     */
    public boolean isEnabled() {
        return enabled;
    }

    // ==================== SpanFactory Implementation ====================

    @Override
    @NonNull
    public Span startSpan(@NonNull String operation, @Nullable String description) {
        return startSpan(operation, description, null);
    }

    /**
     * Start a child span of the currently active span/transaction.
     * Falls back to DefaultSpans if no active span exists or monitoring is disabled.
     */
    @Override
    @NonNull
    public Span startSpan(@NonNull String operation, @Nullable String description,
                          @Nullable Map<String, Object> attributes) {
        if (!running || !enabled) {
            return DefaultSpans.INSTANCE;
        }

        // A finished span left in the holder is dropped here so that it never becomes a parent.
        Span parentSpan = ActiveSpanHolder.getActiveSpan();
        if (parentSpan != null && parentSpan.isFinished()) {
            ActiveSpanHolder.removeActiveSpan();
            parentSpan = null;
        }

        // Child spans are only created under a live span or transaction. Without one, callers get
        // the shared no-op span.
        if (parentSpan == null || parentSpan instanceof DefaultSpans) {
            return DefaultSpans.INSTANCE;
        }

        Span span = parentSpan.startChildSpan(operation, description);
        if (attributes != null) {
            for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                span.setAttribute(entry.getKey(), entry.getValue());
            }
        }
        // The child becomes the active span so that nested calls attach under it.
        // handleSpanFinished restores the parent when the child finishes.
        ActiveSpanHolder.setActiveSpan(span);
        return span;
    }

    @Override
    @NonNull
    public Transaction startTransaction(@NonNull String name, @NonNull String operation) {
        if (!running || !enabled) {
            return NoopTransaction.INSTANCE;
        }

        // Head sampling is decided once at start. Unsampled transactions are still tracked and may
        // be promoted at completion.
        boolean sampled = shouldSample();

        TransactionImpl transaction = new TransactionImpl(
                name,
                operation,
                sampled,
                this::handleSpanFinished
        );

        synchronized (activeTransactions) {
            activeTransactions.add(transaction);
        }

        // Only this variant replaces the active span. The detached variants leave ActiveSpanHolder
        // untouched.
        ActiveSpanHolder.setActiveSpan(transaction);

        return transaction;
    }

    /**
     * Create an independent detached transaction without touching ActiveSpanHolder.
     *
     * @param name      Transaction name
     * @param operation Transaction operation type
     * @return The created transaction, or NoopTransaction if disabled
     */
    @Override
    @NonNull
    public Transaction startDetachedTransaction(@NonNull String name, @NonNull String operation) {
        if (!running || !enabled) {
            return NoopTransaction.INSTANCE;
        }

        boolean sampled = shouldSample();

        TransactionImpl transaction = new TransactionImpl(
                name, operation, sampled, this::handleSpanFinished);

        synchronized (activeTransactions) {
            activeTransactions.add(transaction);
        }

        return transaction;
    }

    /**
     * Create an independent detached transaction with explicit start timestamps.
     *
     * @param name               Transaction name
     * @param operation          Transaction operation type
     * @param startTimestampMs   Wall-clock start time in milliseconds
     * @param startTimestampNanos Start time in nanoseconds
     * @return The created transaction, or NoopTransaction if disabled
     */
    @NonNull
    public Transaction startDetachedTransactionRetroactive(
            @NonNull String name,
            @NonNull String operation,
            long startTimestampMs,
            long startTimestampNanos) {

        if (!running || !enabled) {
            return NoopTransaction.INSTANCE;
        }

        boolean sampled = shouldSample();

        // Takes caller-supplied start times instead of now, for work that began before the
        // transaction could be created.
        TransactionImpl transaction = new TransactionImpl(
                name, operation, sampled, this::handleSpanFinished,
                startTimestampMs, startTimestampNanos);

        synchronized (activeTransactions) {
            activeTransactions.add(transaction);
        }

        return transaction;
    }

    // ==================== Transaction Snapshot Pinning ====================

    /**
     * Pin a transaction snapshot for the current capture.
     * This preserves the snapshot even if the transaction continues running.
     *
     * @param snapshot Snapshot to pin
     */
    public void pinTransaction(@NonNull TransactionSnapshot snapshot) {
        // Duplicates are allowed. Pinned snapshots accumulate until stop() clears them, and
        // flushing does not remove them.
        pinnedTransactions.add(snapshot);
    }

    /**
     * Get a snapshot of all currently pinned transactions.
     *
     * @return List of pinned TransactionSnapshot objects
     */
    @VisibleForTesting
    @NonNull
    public List<TransactionSnapshot> getPinnedTransactionsSnapshot() {
        return new ArrayList<>(pinnedTransactions);
    }

    /**
     * Flush snapshots for all active transactions to the data consumer.
     *
     * Flush order:
     * 1. Pinned transaction snapshots (oldest first)
     * 2. Active transaction mid-flight snapshots (for running, non-finished transactions)
     *
     * Completed transactions are never re-sent as active snapshots — they were already
     * delivered via onTransactionCompleted() when they finished.
     */
    public void flushActiveTransactions() {
        // Without a consumer nothing is flushed and no finished transactions are pruned.
        PerformanceDataConsumer consumer = getDataConsumer();
        if (consumer == null) {
            return;
        }

        // Step 1: Flush pinned transaction snapshots
        for (int i = 0, size = pinnedTransactions.size(); i < size; i++) {
            try {
                TransactionSnapshot snapshot = pinnedTransactions.get(i);
                consumer.onActiveTransactionSnapshot(snapshot);
            } catch (IndexOutOfBoundsException e) {
                break;
            } catch (Throwable t) {
                JalvibexLogger.e(LOG_TAG, "Error flushing pinned transaction", t);
            }
        }

        // Step 2: Snapshot activeTransactions under lock to avoid race with handleSpanFinished()
        TransactionImpl[] activeCopy;
        synchronized (activeTransactions) {
            // Copying under the lock lets snapshot creation and consumer callbacks run without
            // holding it, so handleSpanFinished is never blocked by a slow consumer.
            activeCopy = activeTransactions.toArray(new TransactionImpl[0]);
        }

        // Flush active (still-running) transaction mid-flight snapshots
        for (int i = activeCopy.length - 1; i >= 0; i--) {
            final TransactionImpl transaction = activeCopy[i];
            // A finished transaction may still be listed if it finished after the copy was taken.
            // It was already delivered as completed, so it is only pruned here.
            if (transaction.isFinished()) {
                // Remove from active list (race safety net)
                synchronized (activeTransactions) {
                    activeTransactions.remove(transaction);
                }
                continue;
            }
            try {
                // true marks a mid-flight snapshot; completed transactions use false in
                // handleSpanFinished.
                TransactionSnapshot snapshot = transaction.createSnapshot(true);
                consumer.onActiveTransactionSnapshot(snapshot);
            } catch (Throwable t) {
                JalvibexLogger.e(LOG_TAG, "Error flushing active transaction snapshot", t);
            }
        }
    }

    /**
     * Decides if a new transaction should be sampled based on the base sample rate.
     *
     * @return true if this transaction should be sampled
     */
    private boolean shouldSample() {
        // The two bounds make rates of 1.0 or more always sample and 0.0 or less never sample.
        // Otherwise nextFloat() is in [0, 1), so a rate of 0.01 samples about 1%. A NaN rate fails
        // every comparison and never samples.
        if (sampleRate >= 1.0f) {
            return true;
        }
        if (sampleRate <= 0.0f) {
            return false;
        }
        return ThreadLocalRandom.current().nextFloat() < sampleRate;
    }

    /**
     * Handle span finished callback from transaction.
     * Delivers completed transaction snapshots to the data consumer and listeners.
     *
     * @param span The finished span
     */
    private void handleSpanFinished(@NonNull Span span) {
        // Only transactions are delivered. Child spans only update the active-span holder below.
        if (span instanceof TransactionImpl) {
            final TransactionImpl transaction = (TransactionImpl) span;

            // The transaction is removed before it is delivered so that a concurrent flush does
            // not also send it as a mid-flight snapshot.
            synchronized (activeTransactions) {
                activeTransactions.remove(transaction);
            }

            // Single snapshot shared by the consumer and all listeners
            TransactionSnapshot snapshot = transaction.createSnapshot(false);

            PerformanceDataConsumer consumer = getDataConsumer();
            if (consumer != null) {
                try {
                    consumer.onTransactionCompleted(snapshot);
                } catch (Throwable t) {
                    JalvibexLogger.e(LOG_TAG, "Error delivering completed transaction", t);
                }
            }

            // Notify external transaction listeners (a snapshot: one that removes itself does not
            // make the next one miss the transaction)
            for (TransactionListener listener : transactionListeners) {
                // Each listener is isolated, so one that throws does not stop the others.
                try {
                    listener.onTransactionCompleted(snapshot);
                } catch (Throwable t) {
                    JalvibexLogger.e(LOG_TAG, "Error in transaction listener", t);
                }
            }

            // Adaptive tail sampling: catch unsampled transactions that exceeded threshold
            AdaptiveSampler sampler = adaptiveSampler;
            // This runs after the consumer and listeners have already received the snapshot.
            if (!transaction.isSampled() && sampler != null) {
                try {
                    if (sampler.shouldRetain(snapshot)) {
                        transaction.promoteToSampled();
                        // The consumer keeps only sampled transactions: it gets the promoted one again.
                        if (consumer != null) {
                            consumer.onTransactionCompleted(transaction.createSnapshot(false));
                        }
                    }
                } catch (Throwable t) {
                    JalvibexLogger.e(LOG_TAG, "Error in adaptive sampler", t);
                }
            }

            transaction.isSampled();
        }

        // Clean up active span holder if this span was the active one
        if (ActiveSpanHolder.getActiveSpan() == span) {
            if (span instanceof NestedSpan) {
                NestedSpan nested = (NestedSpan) span;
                Span parent = nested.getParentSpan();
                if (parent != null && !parent.isFinished()) {
                    ActiveSpanHolder.setActiveSpan(parent);
                } else {
                    ActiveSpanHolder.removeActiveSpan();
                }
            } else {
                ActiveSpanHolder.removeActiveSpan();
            }
        }
    }

    /**
     * Get the performance data consumer from the capture coordinator.
     * Resolved lazily and cached on first successful lookup.
     *
     * @return The performance data consumer or null
     */
    @Nullable
    private PerformanceDataConsumer getDataConsumer() {
        // A null lookup result is not cached, so the lookup is retried on every call until a
        // consumer is available.
        PerformanceDataConsumer consumer = dataConsumer;
        if (consumer == null) {
            consumer = JalvibexCaptureCoordinator.getInstance()
                    .getContractImplementation(PerformanceDataConsumer.class);
            dataConsumer = consumer;
        }
        return consumer;
    }

    /**
     * Get the currently active span (for hierarchy).
     *
     * @return The active span, or null if not running or no active span
     */
    @Nullable
    public Span getActiveSpan() {
        if (!running || !enabled) {
            return null;
        }
        Span span = ActiveSpanHolder.getActiveSpan();
        // The shared no-op span counts as no active span. A finished span is also cleared from the
        // holder and reported as none.
        if (span instanceof DefaultSpans) {
            return null;
        }
        if (span != null && span.isFinished()) {
            ActiveSpanHolder.removeActiveSpan();
            return null;
        }
        return span;
    }
}
