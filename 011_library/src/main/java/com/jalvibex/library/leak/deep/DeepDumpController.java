package com.jalvibex.library.leak.deep;

import androidx.annotation.NonNull;

import com.jalvibex.library.leak.MemoryLeakMode;

/**
 * Peak-memory-safe dump orchestrator, decoupled from Android via three injected
 * seams so the decide-then-defer behaviour is unit-testable.
 */
public final class DeepDumpController {

    /** Tracks app backgrounding and registers a callback for the next one. */
    public interface Backgrounding {
        /** Whether the app is currently backgrounded. */
        boolean isBackgrounded();

        /** Arrange {@code onBackground} to run on the next backgrounding. */
        void register(@NonNull Runnable onBackground);

        /** Drop any pending registration. */
        void unregister();
    }

    /** Performs the real heap dump. */
    public interface DumpRunner {
        void dump();
    }

    /** Builds the dump-gate inputs; keeps Android out of this class. */
    public interface GateInputs {
        /** Assemble the gate inputs; {@code dumpedThisProcess} reflects the controller's one-shot latch. */
        @NonNull
        DeepDumpGate.Inputs build(boolean dumpedThisProcess);
    }

    @NonNull
    private final MemoryLeakMode mMode;
    private final boolean mDebuggable;
    @NonNull
    private final Backgrounding mBackgrounding;
    @NonNull
    private final GateInputs mGateInputs;
    @NonNull
    private final DumpRunner mRunner;

    /**
     * Guards mPending and mStopped, and the only write of mDumpedThisProcess.
     */
    private final Object mLock = new Object();
    private boolean mPending;
    private boolean mStopped;
    // Read lock-free on the fast paths, so it must be volatile. It is only ever set
    // true inside tryDumpNow under mLock, so at most one dump occurs per process.
    private volatile boolean mDumpedThisProcess;

    public DeepDumpController(@NonNull MemoryLeakMode mode,
                              boolean debuggable,
                              @NonNull Backgrounding backgrounding,
                              @NonNull GateInputs gateInputs,
                              @NonNull DumpRunner runner) {
        mMode = mode;
        mDebuggable = debuggable;
        mBackgrounding = backgrounding;
        mGateInputs = gateInputs;
        mRunner = runner;
    }

    /** A deferred dump's backgrounded-later callback: run it if still pending. */
    private void onBackground() {
        synchronized (mLock) {
            if (!mPending) {
                return;
            }
            // Cleared under the lock so a second callback or a concurrent stop sees it, and only
            // one caller goes on to tryDumpNow.
            mPending = false;
            mBackgrounding.unregister();
        }
        // Called outside the lock so building gate inputs and dumping never hold mLock.
        tryDumpNow();
    }

    /** Apply the peak-memory gate; if allowed, run the injected dump (once). */
    private void tryDumpNow() {
        // Fast-path: check before building the gate inputs.
        if (mDumpedThisProcess) {
            return;
        }
        // The gate runs outside the lock, so two threads can both pass it. The latch is rechecked
        // under the lock below.
        final DeepDumpGate.Inputs inputs = mGateInputs.build(mDumpedThisProcess);
        if (!DeepDumpGate.allow(inputs)) {
            return;
        }
        synchronized (mLock) {
            // A stop that arrives after the gate passed still cancels the dump.
            if (mStopped || mDumpedThisProcess) {
                return;
            }
            mDumpedThisProcess = true;
        }
        // The latch is already set, so a dump that fails or throws is not retried in this process.
        mRunner.dump();
    }

    /**
     * Called when a leak is confirmed. Dumps now when {@link DumpModeResolver} says so;
     * otherwise defers to the next backgrounding. At most one dump is ever pending
     * and one dump runs per process.
     *
     * <p>Once {@link #mDumpedThisProcess} is set, this returns immediately and never
     * re-evaluates, re-registers, or re-arms.
     */
    public void onLeakConfirmed() {
        if (mDumpedThisProcess) {
            return;
        }
        // When the dump should happen now but the gate refuses, nothing is deferred; this
        // confirmation is dropped.
        if (DumpModeResolver.shouldDumpNow(mMode, mDebuggable, mBackgrounding.isBackgrounded())) {
            tryDumpNow();
            return;
        }
        synchronized (mLock) {
            // A second confirmation while one is pending does not register again.
            if (mStopped || mPending) {
                return;
            }
            mPending = true;
            mBackgrounding.register(this::onBackground);
        }
    }

    /** Release the backgrounding registration and any pending dump (call on stop). */
    public void stop() {
        synchronized (mLock) {
            // Permanent; nothing clears mStopped, so a stopped controller never dumps.
            mStopped = true;
            mPending = false;
            mBackgrounding.unregister();
        }
    }
}
