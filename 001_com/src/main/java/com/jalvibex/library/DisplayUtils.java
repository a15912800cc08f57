package com.jalvibex.library;

import android.app.Activity;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowMetrics;

import java.util.ArrayList;

/**
 * Utility class to handle display related operations and retrieve information.
 */
public abstract class DisplayUtils {

    static volatile DisplayManager displayManager; // lazy load on first use
    private static Display cachedDefaultDisplay;

    /**
     * The manager is cached for the whole process; contexts passed on later calls are ignored.
     */
    private static DisplayManager getDisplayManager(Context context) {
        if( displayManager == null ) {
            synchronized ( DisplayUtils.class ) {
                if ( displayManager == null )
                {
                    // lets not leak activities
                    if( context.getApplicationContext() != null )
                    {
                        context = context.getApplicationContext();
                    }
                    displayManager = (DisplayManager)context.getSystemService( Activity.DISPLAY_SERVICE );
                }
            }
        }

        return displayManager;
    }

    /**
     * Returns the default display, cached after the first lookup.
     */
    public static Display getDefaultDisplay(Context context) {
        // A null context returns whatever is cached, possibly null. A failed lookup isn't cached,
        // so it is retried on the next call.
        if ( cachedDefaultDisplay == null && context != null ) {
            synchronized (DisplayUtils.class) {
                if (cachedDefaultDisplay == null ) {
                    final DisplayManager manager = getDisplayManager( context );
                    if( manager != null ) {
                        cachedDefaultDisplay = manager.getDisplay( Display.DEFAULT_DISPLAY );
                    }
                }
            }
        }

        return cachedDefaultDisplay;
    }

    /**
     * Getting a display by id.
     *
     * @return null or display
     */
    public static Display getDisplayById(Context context, int displayId)
    {
        if( cachedDefaultDisplay != null && cachedDefaultDisplay.getDisplayId() == displayId )
        {
            // a short cut
            return cachedDefaultDisplay;
        }

        // Id 0, Display.DEFAULT_DISPLAY, goes through the cached default lookup.
        if( displayId == Display.DEFAULT_DISPLAY )
        {
            return getDefaultDisplay( context );
        }

        // Other displays are looked up on every call and may be null.
        if( context != null ) {
            final DisplayManager manager = getDisplayManager( context );
            return manager != null ? manager.getDisplay( displayId ) : null;
        }

        return null;
    }

    public static int getDisplayIdOrZero( Display display ) {
        // A null display maps to Display.DEFAULT_DISPLAY, which is 0.
        return display != null ? display.getDisplayId() : Display.DEFAULT_DISPLAY;
    }

    public static int getViewDisplayId( View view ) {
        return getDisplayIdOrZero( getViewDisplay( view ) );
    }

    public static int getActivityDisplayId( Activity activity ) {
        Display display = getActivityDisplay( activity );
        return display != null ? display.getDisplayId() : Display.DEFAULT_DISPLAY;
    }

    /**
     * A helper for the case when it's not easy to get display information.
     * Note, that the method return primary display as a fallback option sometimes.
     * See {@link #getDefaultDisplay(Context)} details.
     *
     * @param context - adapter context
     * @param dr - display object from an external source
     * @return the display instance if its not null, a default display instance otherwise
     */
    public static Display resolveDisplay( Context context, final Display dr ) {
        // it's still possible that + getDefaultDisplay(activity) != getActivityDisplay(activity)
        return dr != null ? dr : DisplayUtils.getDefaultDisplay( context );
    }

    public static int getDefaultDisplayId() {
        return Display.DEFAULT_DISPLAY;
    }

    public static boolean isDefaultDisplay( final Display dr ) {
        // A null display is never the default.
        return dr == null ? false : dr.getDisplayId() == getDefaultDisplayId();
    }

    public static boolean isDefaultDisplayId( int displayId )  {
        return displayId == getDefaultDisplayId();
    }

    /**
     * Returns all displays, optionally without the display named "bgsscrncptr".
     */
    public static Display[] getDisplays( Context context, boolean excludeDebug ) {
        // Never returns null: a missing manager or display list gives an empty array.
        final DisplayManager manager = getDisplayManager( context );
        if( manager == null ) {
            return new Display[] {};
        }
        else {
            final Display[] allDisplays = manager.getDisplays();
            if( allDisplays == null ) {
                return new Display[] {};
            }
            else if ( !excludeDebug ) {
                return allDisplays;
            }
            else {
                final ArrayList<Display> accepted = new ArrayList<Display>();
                for( final Display dr : allDisplays ) {
                    // Displays are matched by exact name.
                    if( !"bgsscrncptr".equals(dr.getName())) {
                        accepted.add( dr );
                    }
                }
                return accepted.toArray( new Display[]{});
            }
        }
    }

    public static Display getViewDisplay( View view ) {
        Display display = null;

        // The view's own display comes first; if that is null, the display of the activity found
        // from the view is used.
        if( view != null ) {
            display = view.getDisplay();
        }

        // alternative ways
        if( display == null && view != null ){
            display = getActivityDisplay( StatusBarMetrics.findActivity( view ) );
        }

        return display;
    }

    public static Display getActivityDisplay( Activity activity ) {
        Display display = null;
        if( activity != null ) {
            // Lookup order is Activity.getDisplay on API 30 and up, then the decor view's display,
            // then the window manager's default display as last resort.
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ) {
                try {
                    display = activity.getDisplay();
                } catch( UnsupportedOperationException e ) {
                    // The activity's context is not a visual one (as under Robolectric); the
                    // lookups below still apply.
                }
            }
            if( display == null ) {
                final View decorView = StatusBarMetrics.getActivityDecorView( activity, true );
                if( decorView != null ){
                    display = decorView.getDisplay();
                }
            }
            if( display == null ) {
                // alternative
                final WindowManager wm = activity.getWindowManager();
                if( wm != null ) {
                    display = wm.getDefaultDisplay();
                }
            }
        }

        return display;
    }

    public static Size getWindowSize( WindowMetrics wm )
    {
        // abs keeps both sides non-negative even if the bounds rect is inverted.
        return new Size( Math.abs( wm.getBounds().width() ), Math.abs( wm.getBounds().height() ) );
    }

    public static Size getMetricsSize( DisplayMetrics dm )
    {
        return new Size( dm.widthPixels, dm.heightPixels );
    }
}
