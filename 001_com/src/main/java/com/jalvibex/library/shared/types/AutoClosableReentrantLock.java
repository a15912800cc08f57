/*
 * Reentrant lock whose acquire() locks and returns a Closeable that unlocks on close, so a
 * try-with-resources block releases the lock on every exit path.
 */
package com.jalvibex.library.shared.types;

import java.io.Closeable;
import java.util.concurrent.locks.ReentrantLock;

public final class AutoClosableReentrantLock extends ReentrantLock {
    private static final long serialVersionUID = -1;

    public Closeable acquire() {
        lock();
        return new LockReleaser(this);
    }

    static final class LockReleaser implements Closeable {
        private final ReentrantLock lock;

        LockReleaser(ReentrantLock lock) {
            this.lock = lock;
        }

        @Override
        public void close() {
            lock.unlock();
        }
    }
}
