/*
 * Holds process-wide Handlers for the main thread and four named HandlerThreads. Each
 * HandlerThread is created on first request with double-checked locking on the class and kept for
 * the rest of the process. The export, aux and storage threads get lowered priority; the events
 * thread keeps normal priority. The class also caches an Executor per Handler and a Handler per
 * looper thread, in synchronized maps with weak keys.
 */
package com.jalvibex.library.shared.threading;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

public final class JalvibexHandlers {
    /**
     * Guards only the creation of threadHandlers. The handler fields and executors use the class
     * monitor instead.
     */
    private static final Object lock = new Object();
    /**
     * Built when the class loads. The main looper exists in every app process, so no lazy setup is
     * needed.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Volatile so the unsynchronized first check in each getter sees a fully built Handler.
     */
    private static volatile Handler eventsHandler;
    private static volatile Handler exportHandler;
    private static volatile Handler auxHandler;
    private static volatile Handler storageHandler;
    private static volatile Map<Handler, Executor> executors;
    private static volatile Map<Thread, Handler> threadHandlers;

    @NonNull
    public static Handler getEvents() {
        if (eventsHandler == null) {
            synchronized (JalvibexHandlers.class) {
                if (eventsHandler == null) {
                    eventsHandler = createCustomHandler("JalvibexEventsThread");
                }
            }
        }

        return eventsHandler;
    }

    @NonNull
    public static Handler getExport() {
        if (exportHandler == null) {
            synchronized (JalvibexHandlers.class) {
                if (exportHandler == null) {
                    exportHandler = createCustomHandler("JalvibexExportThread", true);
                }
            }
        }

        return exportHandler;
    }

    @NonNull
    public static Handler getAux() {
        if (auxHandler == null) {
            synchronized (JalvibexHandlers.class) {
                if (auxHandler == null) {
                    auxHandler = createCustomHandler("JalvibexAuxThread", true);
                }
            }
        }

        return auxHandler;
    }

    @NonNull
    public static Handler getStorage() {
        if (storageHandler == null) {
            synchronized (JalvibexHandlers.class) {
                if (storageHandler == null) {
                    storageHandler = createCustomHandler("JalvibexStorageThread", true);
                }
            }
        }

        return storageHandler;
    }

    @NonNull
    public static Handler getMain() {
        return mainHandler;
    }

    public static Executor getExecutorForHandler(@NonNull Handler handler) {
        if (executors == null) {
            synchronized (JalvibexHandlers.class) {
                if (executors == null) {
                    executors = Collections.synchronizedMap(new WeakHashMap<>());
                }
            }
        }

        // get and put are each synchronized but not as a pair, so two threads can each create an
        // executor for the same handler. Both executors post to that handler, so either one works.
        Executor executor = executors.get(handler);

        if (executor != null) {
            return executor;
        }

        // The executor just posts each command, so commands run in order on the handler's looper
        // thread.
        executor = handler::post;
        executors.put(handler, executor);

        return executor;
    }

    /**
     * Returns handler for the current looper
     *
     * @param fallbackHandler handler which will be returned in case the current thread
     *                        has no looper (i.e. ThreadPool executor)
     * @return handler with looper equal to current thread, or <code>fallbackHandler</code> if the current thread has no looper
     */
    @Nullable
    public static Handler getCurrentHandler(@Nullable Handler fallbackHandler) {
        Looper looper;

        // Current thread can be without looper (i.e. ThreadPool executor)
        if ((looper = Looper.myLooper()) == null) {
            return fallbackHandler;
        }

        // The main looper always maps to the shared mainHandler rather than to a per-thread entry.
        if (looper == JalvibexHandlers.mainHandler.getLooper()) {
            return JalvibexHandlers.mainHandler;
        }

        if (threadHandlers == null) {
            synchronized (lock) {
                if (threadHandlers == null) {
                    threadHandlers = Collections.synchronizedMap(new WeakHashMap<>());
                }
            }
        }

        Thread thisThread = Thread.currentThread();
        Handler handler = threadHandlers.get(thisThread);

        // Keyed by thread, so each looper thread gets one Handler that later calls reuse.
        if (handler == null) {
            handler = new Handler(looper);
            threadHandlers.put(thisThread, handler);
        }

        return handler;
    }

    public static Handler createCustomHandler(@NonNull String threadName) {
        return createCustomHandler(threadName, /*isBackgroundPriority*/ false);
    }

    public static Handler createCustomHandler(@NonNull String threadName, boolean isBackgroundPriority) {
        HandlerThread handlerThread = new HandlerThread(threadName);

        // The thread must be started before getLooper, which blocks until the thread's looper is
        // ready.
        handlerThread.start();

        Handler handler;

        // Is P+
        if (Build.VERSION.SDK_INT >= 28) {
            handler = Handler.createAsync(handlerThread.getLooper());
        } else {
            handler = new Handler(handlerThread.getLooper());
        }

        if (isBackgroundPriority) {
            // Sets Java priority 4 on the Thread object. The posted call below also sets the OS
            // thread priority from inside the thread.
            handlerThread.setPriority(Thread.NORM_PRIORITY - 1);

            postPriorityLowering(handler);
        }

        return handler;
    }

    private static void postPriorityLowering(Handler handler) {
        // Posting makes lowerThreadPriority run on the handler's own thread, because
        // setThreadPriority without a thread id changes the calling thread.
        handler.post(JalvibexHandlers::lowerThreadPriority);
    }

    // Lowers the calling thread to background priority; runs on the handler's own thread
    private static void lowerThreadPriority() {
        try {
            // Any failure is swallowed, and the thread keeps its earlier priority.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        } catch (Throwable ignored) {
        }
    }
}
