package com.jalvibex.library.leak.watch;

@FunctionalInterface
public interface UptimeClock {

    /**
     * Monotonic nanoTime converted to ms, so wall-clock changes do not affect ages.
     */
    UptimeClock DEFAULT = () -> System.nanoTime() / 1_000_000L;

    long uptimeMillis();
}
