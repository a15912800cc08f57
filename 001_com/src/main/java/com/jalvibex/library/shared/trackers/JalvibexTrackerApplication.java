/*
 * Derives one application lifecycle state from the per-activity start, resume, pause and stop
 * events it receives from the JalvibexTrackerActivity singleton, and also exposes package, build
 * and SDK details that it reads lazily through the PackageManager and reflection and then caches.
 * Activity events adjust two atomic counters: the first start and the first resume of a batch emit
 * STARTED and FOREGROUND, and the last pause schedules a delayed main-thread check that emits
 * BACKGROUND once no activity is started. Every transition goes through updateState, which drops
 * repeats, notifies the plain and then the bound listeners inherited from the base tracker, and
 * stamps the change time. Activities stopped for a configuration change are remembered so that
 * their immediate restart emits nothing. The single instance comes from getInstance, which seeds
 * the state from the current top activity before subscribing to events.
 */
package com.jalvibex.library.shared.trackers;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.reflection.JalvibexReflectionProvider;
import com.jalvibex.library.shared.util.TimeUtils;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Tracks application info and state.
 */
public final class JalvibexTrackerApplication extends JalvibexTrackerBase<JalvibexTrackerApplication.ApplicationStateChangeListener>
{
    /**
     * Guards only the build config lookup; the singleton itself is created under the class
     * monitor.
     */
    private final static Object INIT_LOCK = new Object();
    /**
     * Volatile so the unlocked read in getInstance sees a fully constructed tracker.
     */
    private volatile static JalvibexTrackerApplication instance;

    /**
     * Called from updateState on the thread that caused the change; a BACKGROUND coming from the
     * delayed check arrives on the main looper.
     */
    public interface ApplicationStateChangeListener
    {
        void onStateChanged( @NonNull ApplicationState newState );
    }

    public enum ApplicationState
    {
        STARTED,
        STOPPED,
        FOREGROUND,
        BACKGROUND;

        /**
         * Gives the lowercase form, e.g. FOREGROUND prints as "foreground".
         */
        @NonNull @Override public String toString()
        {
            switch ( this )
            {
                case STARTED:
                    return "started";
                case STOPPED:
                    return "stopped";
                case FOREGROUND:
                    return "foreground";
                case BACKGROUND:
                    return "background";
                default:
                    return super.toString();
            }
        }
    }

    public static final class BuildConfig
    {
        /**
         * True for a placeholder made when no context was available or the lookup threw;
         * ensureBuildConfig treats such a value as absent and tries again on the next call.
         */
        final boolean empty;

        /**
         * Comes from the FLAG_DEBUGGABLE bit of the application info, not from the generated
         * class.
         */
        public final boolean debug;
        /**
         * Read by reflection from the BUILD_TYPE and FLAVOR fields of the package's BuildConfig
         * class; empty when a field is missing or unreadable.
         */
        public final String  buildType;
        public final String  flavor;

        BuildConfig( boolean empty, boolean debug, String buildType, String flavor )
        {
            this.empty = empty;
            this.debug = debug;
            this.buildType = buildType;
            this.flavor = flavor;
        }
    }

    public final static class SplitApksInfo
    {
        /**
         * Value of the split-required manifest meta-data flag; false when the app has no meta-data
         * bundle.
         */
        private final boolean  splitApks;
        /**
         * Split names reported by PackageInfo, passed through unchanged and possibly null.
         */
        private final String[] splitNames;


        SplitApksInfo( boolean splitApks, String[] splitNames )
        {
            this.splitApks = splitApks;
            this.splitNames = splitNames;
        }

        public boolean isSplitApks()
        {
            return this.splitApks;
        }


        @Nullable public String[] getSplitNames()
        {
            return this.splitNames;
        }
    }

    /**
     * Collection of Android SDK versions requried by application.
     */
    public final static class AndroidSdkVersions
    {
        //! Target Android SDK version.
        private final int targetSdk;
        //! Minimum Android SDK version.
        private final int minSdk;
        //! Android SDK version used for compiling target application.
        private final int compileSdk;


        /**
         * Values the device can't report are passed as -1, and toMap leaves those out.
         */
        AndroidSdkVersions( int targetSdk, int minSdk, int compileSdk )
        {
            this.targetSdk = targetSdk;
            this.minSdk = minSdk;
            this.compileSdk = compileSdk;
        }


        public int getTargetSdkVersion()
        {
            return this.targetSdk;
        }


        public int getMinSdkVersion()
        {
            return this.minSdk;
        }


        public int getCompileSdkVersion()
        {
            return this.compileSdk;
        }


        /**
         * Builds a fresh map on each call with the target version always present; min and compile
         * are added only when they aren't -1, so on a device below Android N the map holds just
         * target_sdk_version.
         */
        @NonNull public Map<String, Serializable> toMap()
        {
            // Sized for the three possible keys with load factor 1, so filling it never triggers a
            // resize.
            final Map<String, Serializable> map = new HashMap<>( 3, 1.0f );

            map.put( "target_sdk_version", this.targetSdk );

            if ( this.minSdk > -1 )
            {
                map.put( "min_sdk_version", this.minSdk );
            }

            if ( this.compileSdk > -1 )
            {
                map.put( "compile_sdk_version", this.compileSdk );
            }

            return map;
        }
    }


    /**
     * Number of activities between start and stop, clamped at zero so that a stop with no matching
     * start, e.g. for an activity started before this tracker existed, can't drive it negative.
     */
    private final AtomicInteger startedActivityCount  = new AtomicInteger( 0 );
    /**
     * Resumed but not yet paused activities; reaching zero schedules the background check.
     */
    private final AtomicInteger resumedActivityCount  = new AtomicInteger( 0 );
    /**
     * Wall time in milliseconds of the last real state change; 0 until the first change.
     */
    private final AtomicLong    lastChangeTimestamp   = new AtomicLong( 0 );
    /**
     * Starts at STARTED, so on a cold start the first activity start changes nothing and notifies
     * no one.
     */
    private final AtomicReference<ApplicationState> state = new AtomicReference<>( ApplicationState.STARTED );

    /**
     * Activities stopped during a configuration change; WeakHashMap keys don't keep destroyed
     * activities alive, and the synchronized wrapper serializes access.
     */
    private final Set<Activity> configChangingActivities = Collections.synchronizedSet( Collections.newSetFromMap( new WeakHashMap<>() ) );

    /**
     * Volatile because ensureBuildConfig reads it outside INIT_LOCK on its fast path.
     */
    private volatile BuildConfig buildConfig;

    /**
     * Lazy caches: each getter fills its own on first success and leaves it null after a failure,
     * so the next call tries again.
     */
    private Boolean        debuggable;
    private PackageInfo    packageInfo;
    private ApplicationInfo applicationInfo;
    private SplitApksInfo        splitApksInfo;
    private AndroidSdkVersions androidSdkVersions;

    /**
     * Cached only once the PackageManager has been asked; below Android O or without a context,
     * false is returned each time and nothing is cached.
     */
    private Boolean instantApp;


    /**
     * True means the next first resume emits FOREGROUND; cleared by that resume and set again by
     * the delayed check once no activity is resumed.
     */
    private volatile boolean foregroundPending = true;
    /**
     * True means the next first start emits STARTED; set again whenever BACKGROUND is emitted.
     */
    private volatile boolean backgroundPending = true;

    /**
     * Bound to the main looper so the delayed check runs there and removeCallbacks can cancel it.
     */
    private final Handler mainHandler;
    /**
     * Runs 700 ms after the last pause and re-checks both counters, so if a resume came in
     * between, foregroundPending stays false and nothing is emitted even when this post wasn't
     * cancelled.
     */
    private final Runnable backgroundCheckTask = () -> {
        resetForegroundPending();
        dispatchBackgroundIfStopped();
    };


    /**
     * Seeds the state before subscribing; a new instance can't have listeners yet, so seeding only
     * sets the state and the timestamp.
     */
    private JalvibexTrackerApplication()
    {
        mainHandler = new Handler( Looper.getMainLooper() );

        initCurrentState();
        registerActivityListener();
    }


    /**
     * Returns the {@link JalvibexTrackerApplication} instance.
     * @return Instance of {@link JalvibexTrackerApplication}.
     */
    @NonNull public static JalvibexTrackerApplication getInstance()
    {
        // Double-checked lazy creation under the class monitor.
        if ( instance == null )
        {
            synchronized ( JalvibexTrackerApplication.class )
            {
                if ( instance == null )
                {
                    instance = new JalvibexTrackerApplication();
                }
            }
        }

        return instance;
    }


    /**
     * Loads PackageInfo once with GET_PERMISSIONS so requestedPermissions and their flags are
     * filled; later callers get that first snapshot, including its grant flags.
     */
    private void ensurePackageInfo()
    {
        if ( this.packageInfo != null )
        {
            return;
        }

        final Context context = getContext();
        if ( context == null )
        {
            return;
        }

        try
        {
            final String packageName = context.getApplicationContext().getPackageName();
            this.packageInfo = context.getPackageManager().getPackageInfo( packageName, PackageManager.GET_PERMISSIONS );
        }
        catch ( Throwable t )
        {
            JalvibexLogger.e( "JalvibexTrackerApplicationLifecycle", "Failed to initialize mPackageInfo.", t );
        }
    }


    /**
     * Asks for GET_META_DATA so metaData is populated for the split-APK check; Android 13 and
     * later take the ApplicationInfoFlags overload.
     */
    private void ensureApplicationInfo()
    {
        if ( this.applicationInfo != null )
        {
            return;
        }

        final Context context = getContext();
        if ( context == null )
        {
            return;
        }

        final String packageName = context.getPackageName();
        try
        {
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU )
            {
                this.applicationInfo = context.getPackageManager().getApplicationInfo( packageName, PackageManager.ApplicationInfoFlags.of( PackageManager.GET_META_DATA ) );
            }
            else
            {
                this.applicationInfo = context.getPackageManager().getApplicationInfo( packageName, PackageManager.GET_META_DATA );
            }
        }
        catch ( Throwable t )
        {
            JalvibexLogger.e( "JalvibexTrackerApplicationLifecycle", "Failed to retrieve application info.", t );
        }
    }


    /**
     * Acts only on the 0-to-1 step of the started count; a restart of an activity recorded in
     * configChangingActivities leaves backgroundPending set and emits nothing.
     */
    private void onActivityStarted( Activity activity )
    {
        if ( startedActivityCount.incrementAndGet() == 1 )
        {
            if ( backgroundPending && !configChangingActivities.contains( activity ) )
            {
                updateState( ApplicationState.STARTED );
                backgroundPending = false;
            }
        }
    }


    /**
     * Trace of an app switch: A pauses (resumed count 0, check posted), then B resumes (count 1,
     * foregroundPending still false), so the post is removed and the state stays FOREGROUND.
     */
    private void onActivityResumed( Activity activity )
    {
        try
        {
            if ( resumedActivityCount.incrementAndGet() == 1 && !configChangingActivities.contains( activity ) )
            {
                if ( foregroundPending )
                {
                    updateState( ApplicationState.FOREGROUND );
                    foregroundPending = false;
                }
                else
                {
                    mainHandler.removeCallbacks( backgroundCheckTask );
                }
            }
        }
        finally
        {
            // The finally block removes the activity whether or not the state changed, so only the
            // first start and the first resume after a configuration change are skipped.
            configChangingActivities.remove( activity );
        }
    }


    /**
     * Posting on reaching zero, instead of emitting BACKGROUND here, leaves 700 ms for another
     * activity to resume before the app counts as backgrounded.
     */
    private void onActivityPaused()
    {
        int remaining = resumedActivityCount.decrementAndGet();
        if ( remaining < 0 )
        {
            resumedActivityCount.set( 0 );
            remaining = 0;
        }

        if ( remaining == 0 )
        {
            mainHandler.postDelayed( backgroundCheckTask, 700 );
        }
    }


    private void onActivityStopped( Activity activity )
    {
        // Recorded before the counter drops, so the following restart and resume of this instance
        // find it in the set.
        final boolean changingConfiguration = activity.isChangingConfigurations();
        if ( changingConfiguration )
        {
            configChangingActivities.add( activity );
        }

        if ( startedActivityCount.decrementAndGet() < 0 )
        {
            startedActivityCount.set( 0 );
        }

        // Emits BACKGROUND here only when the delayed check has already run (foregroundPending
        // true) and this was the last started activity; otherwise the pending check emits it
        // later.
        dispatchBackgroundIfStopped();

        // A normal stop clears any earlier record of this instance.
        if ( !changingConfiguration )
        {
            configChangingActivities.remove( activity );
        }
    }


    /**
     * Leaves foregroundPending false while any activity is still resumed.
     */
    private void resetForegroundPending()
    {
        if ( resumedActivityCount.get() == 0 )
        {
            foregroundPending = true;
        }
    }


    private void dispatchBackgroundIfStopped()
    {
        if ( startedActivityCount.get() == 0 && foregroundPending )
        {
            updateState( ApplicationState.BACKGROUND );
            backgroundPending = true;
        }
    }

    /**
     * The timestamp is taken before the swap. getAndSet makes the compare-and-replace atomic, so
     * two threads setting the same state notify only once. Plain listeners run before bound ones,
     * and each call is guarded so that one throwing listener doesn't stop the rest.
     */
    private void updateState( ApplicationState newState )
    {
        final long lastChangeTs = TimeUtils.monotonicWallTimeMillis();

        if ( newState == state.getAndSet( newState ) )
        {
            return;
        }

        // With no listeners, the change is still recorded.
        if ( !hasListeners() && !hasBoundListeners() )
        {
            this.lastChangeTimestamp.set( lastChangeTs );
            return;
        }

        for ( ApplicationStateChangeListener listener : getListeners() )
        {
            try
            {
                listener.onStateChanged( newState );
            }
            catch ( Throwable t )
            {
                JalvibexLogger.e( "JalvibexTrackerApplicationLifecycle", "Exception in state change listener", t );
            }
        }

        for ( ApplicationStateChangeListener listener : getBoundListeners() )
        {
            try
            {
                listener.onStateChanged( newState );
            }
            catch ( Throwable t )
            {
                JalvibexLogger.e( "JalvibexTrackerApplicationLifecycle", "Exception in bound state change listener", t );
            }
        }

        // Set after the callbacks, so a listener that reads getLastChangeTimestamp still sees the
        // previous change time.
        this.lastChangeTimestamp.set( lastChangeTs );
    }


    /**
     * Only these four lifecycle events affect the state; every other event type is ignored.
     */
    private void onActivityEvent( JalvibexTrackerActivity.EventType event, Activity activity, Bundle savedInstanceState )
    {
        switch ( event )
        {
            case STARTED:
                onActivityStarted( activity );
                break;
            case RESUMED:
                onActivityResumed( activity );
                break;
            case PAUSED:
                onActivityPaused();
                break;
            case STOPPED:
                onActivityStopped( activity );
                break;
            default:
                break;
        }
    }


    private void registerActivityListener()
    {
        JalvibexTrackerActivity.getInstance().addListener( this::onActivityEvent );
    }


    /**
     * A live top activity, or else a positive resumed count from the activity tracker, means the
     * tracker was created while the app was visible, so it starts as FOREGROUND; otherwise it
     * stays STARTED. The local counters start at 0 either way, which is why later decrements are
     * clamped.
     */
    private void initCurrentState()
    {
        final Activity topActivity = JalvibexTrackerActivity.getInstance().getTopActivity();
        if ( topActivity != null )
        {
            if ( !topActivity.isFinishing() && !topActivity.isDestroyed() )
            {
                updateState( ApplicationState.FOREGROUND );
            }
        }
        else if ( JalvibexTrackerActivity.getInstance().getResumedActivitiesCount() > 0 )
        {
            updateState( ApplicationState.FOREGROUND );
        }
    }


    /**
     * Double-checked under INIT_LOCK; an empty placeholder fails both checks, so a call made
     * before any context exists is retried later.
     */
    private void ensureBuildConfig()
    {
        if ( this.buildConfig != null && !this.buildConfig.empty )
        {
            return;
        }

        synchronized ( INIT_LOCK )
        {
            if ( this.buildConfig != null && !this.buildConfig.empty )
            {
                return;
            }

            Context context = getContext();
            if ( context == null )
            {
                this.buildConfig = new BuildConfig( true, false, "", "" );
                return;
            }
            // The class name is the runtime package name plus ".BuildConfig"; if no such class or
            // field exists, the fields fall back to empty strings.
            final String buildConfigClassName = context.getApplicationContext().getPackageName() + ".BuildConfig";
            try
            {
                boolean isDebuggable = false;
                if ( ( context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) != 0 )
                {
                    isDebuggable = true;
                }

                // A non-String value in either field makes the cast throw, which lands in the
                // catch and stores an empty placeholder.
                String buildType = (String)readStaticField( buildConfigClassName, "BUILD_TYPE", "" );
                String flavor = (String)readStaticField( buildConfigClassName, "FLAVOR", "" );

                this.buildConfig = new BuildConfig( false, isDebuggable, buildType, flavor );
            }
            catch ( Throwable t )
            {
                this.buildConfig = new BuildConfig( true, false, "", "" );
                JalvibexLogger.e( "JalvibexTrackerApplicationLifecycle", "Failed to initialize BuildConfig.", t );
            }
        }
    }


    /**
     * Returns defaultValue when the field can't be found or read; the receiver is null because the
     * field is static.
     */
    private Object readStaticField( String className, String fieldName, Object defaultValue )
    {
        final Field field = JalvibexReflectionProvider.getDeclaredFieldSafe( className, fieldName );
        if ( field == null )
        {
            return defaultValue;
        }

        try
        {
            return field.get( null );
        }
        catch ( Throwable ignored )
        {
        }

        return defaultValue;
    }


    @NonNull public ApplicationState getState()
    {
        return state.get();
    }


    public boolean isBackground()
    {
        return getState() == ApplicationState.BACKGROUND;
    }



    public boolean isForeground()
    {
        return getState() == ApplicationState.FOREGROUND;
    }


    public boolean isInstantApp()
    {
        if ( this.instantApp != null )
        {
            return this.instantApp;
        }

        final Context context = getContext();
        if ( context == null )
        {
            return false;
        }

        if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O )
        {
            return false;
        }

        final PackageManager pm = context.getPackageManager();
        if ( pm == null )
        {
            return false;
        }

        this.instantApp = pm.isInstantApp();

        return this.instantApp;
    }


    public long getLastChangeTimestamp()
    {
        return lastChangeTimestamp.get();
    }


    @Nullable public String getAppVersion()
    {
        ensurePackageInfo();
        if ( this.packageInfo == null )
        {
            return null;
        }

        return this.packageInfo.versionName;
    }


    /**
     * On Android P and later returns the full 64-bit code with the major bits included; earlier
     * versions return the int versionCode; -1 without package info.
     */
    @SuppressWarnings("deprecation")
    public long getAppBuild()
    {
        ensurePackageInfo();
        if ( this.packageInfo == null )
        {
            return -1;
        }

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P )
        {
            return this.packageInfo.getLongVersionCode();
        }
        else
        {
            return this.packageInfo.versionCode;
        }
    }


    /**
     * Upper 32 bits of the long version code, e.g. 0x0000000200000005 gives 2; reports 0 before
     * Android P and -1 without package info.
     */
    public int getAppMajorVersion()
    {
        ensurePackageInfo();
        if ( this.packageInfo == null )
        {
            return -1;
        }

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.P )
        {
            return (int)( this.packageInfo.getLongVersionCode() >> 32 );
        }
        else
        {
            return 0;
        }
    }


    @Nullable public String getPackageName()
    {
        final Context context = getContext();
        if ( context == null )
        {
            return null;
        }

        return context.getPackageName();
    }


    /**
     * Null without a context or when the lookup throws.
     */
    @Nullable public String getInstallerPackageName()
    {
        final Context context = getContext();
        if ( context == null )
        {
            return null;
        }

        try
        {
            return context.getPackageManager().getInstallerPackageName( context.getPackageName() );
        }
        catch ( Throwable t )
        {
            JalvibexLogger.e( "JalvibexTrackerApplicationLifecycle", "Failed to retrieve installer package name.", t );
        }

        return null;
    }


    /**
     * Without a context it returns false and caches nothing, so a later call can still read the
     * real flag.
     */
    public boolean isDebuggable()
    {
        if ( this.debuggable != null )
        {
            return this.debuggable;
        }

        final Context context = getContext();
        if ( context == null )
        {
            return false;
        }

        try
        {
            this.debuggable = ( context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE ) != 0;

            return this.debuggable;
        }
        catch ( Throwable t )
        {
            JalvibexLogger.e( "JalvibexTrackerApplicationLifecycle", "Failed to retrieve debuggable flag.", t );
        }

        return false;
    }


    /**
     * Never null, since every path through ensureBuildConfig stores a value; a placeholder has
     * debug false and empty strings.
     */
    @NonNull public BuildConfig getBuildConfig()
    {
        ensureBuildConfig();

        return this.buildConfig;
    }


    /**
     * The min and compile fields exist on ApplicationInfo only from Android N and S, so older
     * devices store -1 for them.
     */
    @Nullable public AndroidSdkVersions getAndroidSdkVersions()
    {
        if ( this.androidSdkVersions != null )
        {
            return this.androidSdkVersions;
        }

        final Context context = getContext();
        if ( context == null )
        {
            return null;
        }

        try
        {
            final ApplicationInfo ai = context.getApplicationInfo();
            if ( ai != null )
            {
                this.androidSdkVersions =
                        new AndroidSdkVersions( ai.targetSdkVersion,
                                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? ai.minSdkVersion : -1,
                                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? ai.compileSdkVersion : -1 );
            }
        }
        catch ( Throwable t )
        {
            JalvibexLogger.e( "JalvibexTrackerApplicationLifecycle", "Failed to retrieve Android SDK versions.", t );
        }

        return this.androidSdkVersions;
    }

    /**
     * Maps each permission's text after its last dot to whether its flag at the same index has the
     * granted bit, e.g. android.permission.CAMERA becomes CAMERA; a name with no dot is kept
     * whole. Two permissions ending in the same segment share one key, and the later one wins.
     * Returns null when either array is null or empty.
     */
    @Nullable public Map<String, Boolean> getRequestedPermissions()
    {
        final Context context = getContext();
        if ( context == null )
        {
            return null;
        }

        ensurePackageInfo();
        if ( this.packageInfo == null )
        {
            return null;
        }

        final String[] permissions = this.packageInfo.requestedPermissions;
        final int[] permissionsFlags = this.packageInfo.requestedPermissionsFlags;

        if ( permissions == null || permissions.length <= 0 || permissionsFlags == null || permissionsFlags.length <= 0 )
        {
            return null;
        }

        final Map<String, Boolean> map = new HashMap<>( permissions.length, 1.0f );

        String key;
        int lookupPos;
        for ( int i = 0; i < permissions.length; ++i )
        {
            key = permissions[i];

            lookupPos = key.lastIndexOf( '.' );

            map.put( key.substring( lookupPos + 1 ), ( permissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED ) == PackageInfo.REQUESTED_PERMISSION_GRANTED );
        }

        return map;
    }


    /**
     * Cached only once both infos have loaded and construction succeeded; if either info is
     * missing, returns null and tries again next time.
     */
    @Nullable public SplitApksInfo getSplitApksInfo()
    {
        if ( this.splitApksInfo == null )
        {
            ensurePackageInfo();
            ensureApplicationInfo();

            final PackageInfo pi = this.packageInfo;
            final ApplicationInfo ai = this.applicationInfo;

            if ( pi == null || ai == null )
            {
                return null;
            }

            try
            {
                this.splitApksInfo = new SplitApksInfo( ( ai.metaData == null ) ? false : ai.metaData.getBoolean( "com.android.vending.splits.required" ),
                                                        pi.splitNames );
            }
            catch ( Throwable t )
            {
                JalvibexLogger.e( "JalvibexTrackerApplicationLifecycle", "Failed to retrieve split APKs info.", t );
            }
        }

        return this.splitApksInfo;
    }
}
