/*
 * Shares one static ReentrantLock for capture work; unlock must come from the thread holding it,
 * or ReentrantLock throws IllegalMonitorStateException.
 */
package com.jalvibex.library.screencapture;

import java.util.concurrent.locks.ReentrantLock;

abstract class CaptureLocks {
    private static final ReentrantLock captureLock = new ReentrantLock();

    static ReentrantLock getCaptureLock() {
        return captureLock;
    }

    static void acquireCaptureLock() {
        captureLock.lock();
    }

    static void releaseCaptureLock() {
        captureLock.unlock();
    }
}
