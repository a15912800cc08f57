package com.jalvibex.library.leak.watch;

/**
 * Asks the VM for a garbage collection, so that objects that are only weakly reachable get cleared
 * and their references enqueued before the watcher looks at them.
 */
public interface GcTrigger {

    /**
     * System.gc() alone is only a hint: run it, give the collector and the reference queue daemon a
     * moment, then run finalization and collect again.
     */
    GcTrigger DEFAULT = () -> {
        Runtime.getRuntime().gc();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        System.runFinalization();
        Runtime.getRuntime().gc();
    };

    void runGc();
}
