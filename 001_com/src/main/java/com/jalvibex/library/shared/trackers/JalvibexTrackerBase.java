/*
 * Base for the tracker singletons: the first construction starts one background HandlerThread that
 * every subclass instance shares, and each tracker keeps two groups of listeners of type T, which
 * subclasses read through getListeners and getBoundListeners when dispatching. Plain listeners
 * live in a copy-on-write list created on the first add; bound listeners live in a map keyed by a
 * caller-supplied object and are removed by that key. Context lookups go through
 * JalvibexContextProvider, and the initialized flag is only set and cleared here.
 */
package com.jalvibex.library.shared.trackers;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.JalvibexContextProvider;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.types.collections.CopyOnWriteWeakMap;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class JalvibexTrackerBase<T>
{
    /**
     * Shared by every tracker instance; nothing here stops its thread.
     */
    private static volatile Handler trackingHandler = null;

    /**
     * Guards only the creation of boundListeners; addListener and reset use the instance monitor
     * instead.
     */
    private final Object boundListenersLock = new Object();
    protected final Handler workHandler;
    protected volatile CopyOnWriteArrayList listeners = null;
    protected volatile CopyOnWriteWeakMap boundListeners = null;
    protected volatile boolean initialized = false;


    /**
     * Double-checked under the class monitor so that concurrent first constructions start just one
     * thread.
     */
    private static void ensureTrackingHandler()
    {
        if ( trackingHandler != null ) return;

        synchronized ( JalvibexTrackerBase.class )
        {
            if ( trackingHandler != null ) return;

            final HandlerThread thread = new HandlerThread( "BGSTrackingThread" );
            thread.start();

            trackingHandler = new Handler( thread.getLooper() );
        }
    }


    protected JalvibexTrackerBase()
    {
        ensureTrackingHandler();
        workHandler = trackingHandler;
    }


    /**
     * Synchronized so that two concurrent first adds can't each create a list and lose one; the
     * list is published only after the listener is in it.
     */
    public synchronized void addListener( @NonNull T listener )
    {
        CopyOnWriteArrayList local = listeners;
        if ( local == null )
        {
            local = new CopyOnWriteArrayList<>();
        }
        local.add( listener );
        listeners = local;
    }


    /**
     * Not synchronized; it removes from whichever list is current and does nothing before the
     * first add.
     */
    public void removeListener( @NonNull T listener )
    {
        CopyOnWriteArrayList local = listeners;
        if ( local == null )
        {
            return;
        }
        local.remove( listener );
    }


    /**
     * Returns the live list itself; iterating a CopyOnWriteArrayList walks a snapshot, so adds or
     * removes made during dispatch affect only later dispatches.
     */
    @NonNull protected List<T> getListeners()
    {
        List<T> local = listeners;
        if ( local == null )
        {
            local = Collections.emptyList();
        }
        return local;
    }


    protected boolean hasListeners()
    {
        final CopyOnWriteArrayList local = listeners;
        return local != null && !local.isEmpty();
    }


    /**
     * Creates the map lazily under boundListenersLock, re-reading the field inside so that a map
     * created by another thread is reused.
     */
    public void addBoundListener( @NonNull Object key, @NonNull T listener )
    {
        CopyOnWriteWeakMap local = boundListeners;
        if ( local == null )
        {
            // double-checked locking
            synchronized ( boundListenersLock )
            {
                if ( boundListeners != null )
                {
                    local = boundListeners;
                }
                if ( local == null )
                {
                    local = new CopyOnWriteWeakMap<>();
                    boundListeners = local;
                }
            }
        }

        local.put( key, listener );
    }


    public void removeBoundListener( @NonNull Object key )
    {
        CopyOnWriteWeakMap local = boundListeners;
        if ( local == null )
        {
            return;
        }
        local.remove( key );
    }


    @NonNull protected Collection<T> getBoundListeners()
    {
        final CopyOnWriteWeakMap local = boundListeners;
        if ( local == null || local.isEmpty() )
        {
            return Collections.emptyList();
        }
        return local.values();
    }


    protected boolean hasBoundListeners()
    {
        final CopyOnWriteWeakMap local = boundListeners;
        return local != null && !local.isEmpty();
    }


    @Nullable protected Context getContext()
    {
        return JalvibexContextProvider.getContext();
    }


    public void initialize()
    {
        initialized = true;
    }


    public boolean isInitialized()
    {
        return this.initialized;
    }


    /**
     * Clears initialized even when listeners are kept; the collections are emptied in place rather
     * than set to null.
     */
    public synchronized void reset( boolean resetListeners )
    {
        initialized = false;

        if ( resetListeners )
        {
            final CopyOnWriteArrayList localListeners = listeners;
            if ( localListeners != null )
            {
                localListeners.clear();
            }

            final CopyOnWriteWeakMap localBoundListeners = boundListeners;
            if ( localBoundListeners != null )
            {
                localBoundListeners.clear();
            }
        }
    }


    /**
     * False without a context or when the PackageManager query throws.
     */
    protected boolean checkFeature(@NonNull final String feature)
    {
        final Context context = getContext();
        if ( context == null )
        {
            return false;
        }

        try
        {
            return context.getPackageManager().hasSystemFeature( feature );
        }
        catch ( Throwable t )
        {
            JalvibexLogger.e( "JalvibexTrackerBase", "Failed to check feature", t );
        }

        return false;
    }

}
