/*
 * Hands out the application context and display-specific contexts from static state, holding each
 * only through weak references so nothing here keeps them alive. getApplication returns the cached
 * application or, once the reference is empty or cleared, recovers one by reflection and caches
 * it; every other method starts from that call. getDisplayContext caches one context for the
 * default display and, on Android R and later, a per-display map of window contexts built by
 * createWindowContext.
 */
package com.jalvibex.library;

import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.WindowManager;

import java.lang.ref.WeakReference;
import java.util.WeakHashMap;

public abstract class AppContextProvider
{
    /**
     * Only ever set to a non-null application; once the referent is collected, getApplication
     * loads and caches it again.
     */
    private static volatile WeakReference applicationRef;

    private static volatile WeakReference displayContextRef;
    private static volatile WeakHashMap displayContexts;

    /**
     * Set once the reflective lookup throws, after which loadApplication returns null at once; a
     * null current activity thread does not set it, so that case is retried on the next call.
     */
    private static volatile boolean reflectionFailed = false;

    public static Application getApplication()
    {
        Application app = null;

        if (applicationRef != null)
        {
            app = (Application)applicationRef.get();
        }

        if (app == null)
        {
            app = loadApplication();

            // setApplication ignores null, so a failed load leaves the cache as it was and the
            // next call tries again.
            setApplication(app);
        }

        return app;
    }

    public static Context getContext()
    {
        return getApplication();
    }

    public static synchronized void setApplication(final Application application)
    {
        if (application != null)
        {
            applicationRef = new WeakReference(application);
        }
    }

    public static Context getDefaultContext()
    {
        return getDisplayContext(null);
    }

    public static Context getDisplayContext(final Display display)
    {
        Application ctx = getApplication();
        if (ctx == null)
        {
            //cannot do anything if ctx is null
            return null;
        }
        // The lookups below are keyed on the display DisplayUtils returns, not on the argument
        // itself.
        Display displayRef = DisplayUtils.resolveDisplay(ctx, display);

        if (DisplayUtils.isDefaultDisplay(displayRef))
        {
            // The default display shares one cached context, rebuilt only when missing or
            // collected; on R and later a failed window context falls back to the application.
            if (displayContextRef == null || displayContextRef.get() == null)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
                {
                    Context context = createWindowContext(displayRef);
                    displayContextRef = new WeakReference(context != null ? context : ctx);
                }
                else
                {
                    displayContextRef = new WeakReference(ctx);
                }
            }

            return (Context) displayContextRef.get();
        }

        // Other displays get their own window context, kept weakly in a map keyed by display; a
        // failed creation is not cached, so null is returned and the next call retries.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            // Double-checked creation: the volatile field lets the unlocked check see a map built
            // inside the lock.
            if (displayContexts == null)
            {
                synchronized (AppContextProvider.class)
                {
                    if (displayContexts == null)
                    {
                        displayContexts = new WeakHashMap();
                    }
                }
            }

            Context displayContext = null;
            WeakReference ref = (WeakReference) displayContexts.get(displayRef);
            if (ref == null || ref.get() == null)
            {
                displayContext = createWindowContext(displayRef);

                if (displayContext != null)
                {
                    displayContexts.put(displayRef, new WeakReference(displayContext));
                }
            }
            else
            {
                displayContext = (Context) ref.get();
            }

            return displayContext;
        }


        // Below R a non-default display gets the application context.
        return ctx;
    }

    private static Context createWindowContext(final Display display)
    {
        Application app = getApplication();
        if (app == null)
        {
            return null;
        }
        try
        {
            // Any Throwable from either call is swallowed so callers receive null and can fall
            // back.
            return app.createDisplayContext(display).createWindowContext(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, null);
        }
        catch (Throwable ex)
        {
            /*noop*/
        }
        return null;
    }

    // Falls back to ActivityThread via reflection when no application was set
    private static Application loadApplication()
    {
        if (reflectionFailed)
        {
            return null;
        }
        try
        {
            Class activityThreadClass = Class.forName("android.app.ActivityThread");
            Object activityThread = activityThreadClass.getMethod("currentActivityThread").invoke(null);
            if (activityThread == null)
            {
                return null;
            }
            return  (Application) activityThreadClass.getMethod("getApplication").invoke(activityThread);
        }
        catch (Throwable ex)
        {
            reflectionFailed = true;
        }

        return null;
    }
}
