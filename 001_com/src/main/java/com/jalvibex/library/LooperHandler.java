package com.jalvibex.library;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;

import java.lang.ref.WeakReference;

/**
 * Wrapper for {@link Handler} that weakly tracks its {@link HandlerThread}
 * and can move that thread to background priority.
 */
public final class LooperHandler extends Handler
{
    /**
     * Weak, so this handler does not keep the thread object reachable.
     */
    private final WeakReference<HandlerThread> threadRef;
    private boolean boosted = false;

    /**
     * The thread must already be started: getLooper blocks until the looper is ready and returns
     * null for a thread that isn't alive.
     */
    private LooperHandler(HandlerThread thread, boolean raisePriority)
    {
        super(thread.getLooper());
        threadRef = new WeakReference<>(thread);

        if (raisePriority)
        {
            boostPriority();
        }
    }

    /**
     * Creates a new LooperHandler backed by a named HandlerThread.
     */
    public static LooperHandler create(String name, boolean raisePriority)
    {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new LooperHandler(thread, raisePriority);
    }

    /**
     * Runs on the handler's own thread because setThreadPriority(int) changes the calling thread.
     * Failures are ignored.
     */
    private void raisePriority()
    {
        try
        {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        }
        catch (Throwable ignored)
        {
        }
    }

    /**
     * Posts a callback that sets the associated thread to background priority.
     */
    public void boostPriority()
    {
        HandlerThread thread = threadRef.get();
        // Does nothing once the thread object has been collected.
        if (thread == null) return;
        post(this::raisePriority);
    }
}
