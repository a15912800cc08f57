/*
 * Hands out the process's Application, and Contexts bound to a display, to callers that have no
 * Context of their own, holding each one only through weak references. getApplication returns the
 * cached Application and, when that is empty, falls back to a reflective lookup through
 * android.app.ActivityThread, caching what it finds. getVisualContext builds on that: for the
 * default display it keeps one cached context, and on API 30 and above it keeps a WeakHashMap
 * keyed by Display for the other displays, with each entry built by createVisualContext. Writes to
 * the three reference fields happen under the class lock, while the fast-path reads do not take
 * it.
 */
package com.jalvibex.library;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.jalvibex.library.shared.util.DisplayUtils;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public final class JalvibexContextProvider {

    private static volatile WeakReference applicationRef;
    private static volatile WeakReference visualContextRef;
    private static volatile WeakHashMap displayContextMap;
    /**
     * Only ever set to true, so after one failed reflective lookup every later getApplication call
     * skips the reflection and relies on setApplication alone.
     */
    private static volatile boolean applicationLookupFailed = false;

    @Nullable
    public static Application getApplication() {
        Application application = applicationRef != null ? (Application) applicationRef.get() : null;
        if (application == null) {
            application = tryToRetrieveCurrentApplication();
            // A null result is ignored by setApplication, so the cache stays empty and the next
            // call tries the lookup again unless it is marked as failed.
            setApplication(application);
        }
        return application;
    }

    @Nullable
    public static Context getContext() {
        return getApplication();
    }

    public static synchronized void setApplication(@Nullable Application application) {
        // The first non-null Application wins; while its referent is still alive, later calls
        // leave the cache unchanged.
        if (application != null && (applicationRef == null || applicationRef.get() == null)) {
            applicationRef = new WeakReference<>(application);
        }
    }

    public static synchronized void setApplication(@Nullable Context context) {
        if (context != null && (applicationRef == null || applicationRef.get() == null)) {
            // The application context is tried first; if neither it nor the passed context is an
            // Application, nothing is stored.
            final Context appContext = context.getApplicationContext();
            if (appContext instanceof Application) {
                applicationRef = new WeakReference<>((Application) appContext);
            } else if (context instanceof Application) {
                applicationRef = new WeakReference<>((Application) context);
            }
        }
    }

    @Nullable
    public static Context getVisualContext() {
        return getVisualContext(Display.DEFAULT_DISPLAY);
    }

    @Nullable
    public static Context getVisualContext(int displayId) {
        final Context context = getContext();
        if (context == null) {
            return null;
        }

        final Display display = DisplayUtils.getDisplayById(context, displayId);

        if (DisplayUtils.isDefaultDisplay(display)) {
            final WeakReference visualRef = visualContextRef;
            Context visual = visualRef != null ? (Context) visualRef.get() : null;

            if (visual == null) {
                synchronized (JalvibexContextProvider.class) {
                    // Checked again under the lock so that two threads that both saw an empty
                    // reference build only one cached context.
                    if (visualContextRef == null || visualContextRef.get() == null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            final Context displayContext = createVisualContext(display);
                            // If no window context can be made, the Application itself is cached,
                            // so the default display always ends up with a non-null context here.
                            visual = displayContext != null ? displayContext : context;
                            visualContextRef = new WeakReference<>(visual);
                        } else {
                            // Below API 30 there are no window contexts, so the Application stands
                            // in for the visual context.
                            visualContextRef = new WeakReference<>(context);
                        }
                    }

                    visual = (Context) visualContextRef.get();
                }
            }

            return visual;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Context visual = null;
            WeakReference ref;

            // The map is created lazily with double-checked locking; the volatile field makes the
            // new map visible to other threads.
            if (displayContextMap == null) {
                synchronized (JalvibexContextProvider.class) {
                    if (displayContextMap == null) {
                        displayContextMap = new WeakHashMap();
                    }
                }
            }

            // Lookup and creation share one lock so that concurrent calls for the same Display
            // store a single context.
            synchronized (JalvibexContextProvider.class) {
                ref = (WeakReference) displayContextMap.get(display);
                if (ref != null) {
                    visual = (Context) ref.get();
                }
                if (visual == null) {
                    final Context displayContext = createVisualContext(display);
                    // On failure nothing is cached and null is returned, so the next call for this
                    // display tries again.
                    if (displayContext != null) {
                        displayContextMap.put(display, new WeakReference<>(displayContext));
                        visual = displayContext;
                    }
                }
            }

            return visual;
        } else {
            // Below API 30, non-default displays get the plain Application context.
            return context;
        }
    }

    @RequiresApi(api = 30)
    private static Context createVisualContext(@NonNull final Display display) {
        final Application application = getApplication();
        if (application == null) {
            return null;
        }

        Context displayContext = null;

        try {
            displayContext = application.createDisplayContext(display);
            // Any failure, including an exception from either create call, makes this return null
            // and leaves the caller to fall back.
            return displayContext.createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
        } catch (Throwable e) {
            return null;
        }
    }

    private static Application tryToRetrieveCurrentApplication() {
        if (applicationLookupFailed) {
            return null;
        }

        try {
            // Hidden framework class reached by reflection; any Throwable here marks the lookup as
            // failed for good.
            final Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            final Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            return activityThread != null
                    ? (Application) activityThreadClass.getMethod("getApplication").invoke(activityThread)
                    : null;
        } catch (Throwable tr) {
            applicationLookupFailed = true;
            return null;
        }
    }
}
