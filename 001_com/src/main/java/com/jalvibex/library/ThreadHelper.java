package com.jalvibex.library;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

/**
 * Static holder of shared handlers and handler-backed executors.
 */
public abstract class ThreadHelper
{
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * volatile lets the double-checked creation below publish fully built handlers. All three lazy
     * handlers share the class lock.
     */
    private static volatile Handler videoHandler;
    private static volatile Handler exportHandler;
    private static volatile Handler auxHandler;
    private static volatile java.util.WeakHashMap<Handler, Executor> executorCache;

    /**
     * Returns the handler of the video thread, created lazily.
     */
    public static Handler getVideoHandler()
    {
        if (videoHandler == null)
        {
            synchronized (ThreadHelper.class)
            {
                if (videoHandler == null)
                {
                    // The video thread keeps its default priority, unlike the export and aux
                    // threads.
                    videoHandler = newHandler("JalvibexVideoThread");
                }
            }
        }
        return videoHandler;
    }

    /**
     * Returns the export handler, created lazily; its thread runs at background priority.
     */
    public static Handler getExportHandler()
    {
        if (exportHandler == null)
        {
            synchronized (ThreadHelper.class)
            {
                if (exportHandler == null)
                {
                    exportHandler = newLooperHandler("JalvibexExportThread", true);
                }
            }
        }
        return exportHandler;
    }
    
    /**
     * Returns the auxiliary handler, created lazily; its thread runs at background priority.
     */
    public static Handler getAuxHandler()
    {
        if (auxHandler == null)
        {
            synchronized (ThreadHelper.class)
            {
                if (auxHandler == null)
                {
                    auxHandler = newLooperHandler("JalvibexAuxThread", true);
                }
            }
        }
        return auxHandler;
    }

    /**
     * Returns a handler on the main looper.
     */
    public static Handler getMainHandler()
    {
        return mainHandler;
    }

    /**
     * Returns an Executor that posts runnables to the given Handler.
     * Executors are cached per handler.
     */
    public static Executor executorFor(Handler handler)
    {
        if (executorCache == null)
        {
            synchronized (ThreadHelper.class)
            {
                if (executorCache == null)
                {
                    executorCache = new java.util.WeakHashMap<>();
                }
            }
        }
        synchronized (ThreadHelper.class)
        {
            Executor existing = executorCache.get(handler);
            if (existing != null) return existing;
            // The executor only posts, so a runnable queued on a handler whose looper has quit is
            // never run.
            Executor newExecutor = handler::post;
            executorCache.put(handler, newExecutor);
            return newExecutor;
        }
    }

    /**
     * Creates a new {@link LooperHandler} without changing its thread priority.
     */
    public static LooperHandler newHandler(String name)
    {
        return newLooperHandler(name, false);
    }

    /**
     * Creates a new {@link LooperHandler} backed by a HandlerThread.
     *
     * @param name            thread name
     * @param raisePriority   whether to move the thread to background priority
     */
    public static LooperHandler newLooperHandler(String name, boolean raisePriority)
    {
        return LooperHandler.create(name, raisePriority);
    }
}
