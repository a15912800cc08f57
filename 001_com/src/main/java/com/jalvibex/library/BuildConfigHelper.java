/*
 * Reads the DEBUG, BUILD_TYPE and FLAVOR constants of the app's generated BuildConfig class by
 * reflection, once, and serves them from static fields afterward. Each public getter first calls
 * ensureLoaded. ensureLoaded holds the class lock and sets initialized whether loading succeeded
 * or not, so values never read stay null.
 */
package com.jalvibex.library;

import android.content.Context;

import java.lang.reflect.Field;

public abstract class BuildConfigHelper {

    private final static String LOG_TAG = "e";

    /**
     * Null until loaded or when the lookup fails, and isDebug returns this boxed value, so callers
     * can receive null.
     */
    private static volatile Boolean debugFlag;
    private static volatile String buildType;
    private static volatile String flavor;

    private static volatile boolean initialized = false;

    public static Boolean isDebug(Context context) {
        ensureLoaded(context);
        return debugFlag;
    }

    public static String getBuildType(Context context) {
        ensureLoaded(context);
        return buildType;
    }

    public static String getFlavor(Context context) {
        ensureLoaded(context);
        return flavor;
    }

    private static void ensureLoaded(Context context) {
        synchronized (BuildConfigHelper.class) {
            if (initialized) {
                return;
            }

            // The class name comes from the application context's package name; for package a.b
            // the lookup is a.b.BuildConfig.
            String buildConfigClassName = context.getApplicationContext().getPackageName() + ".BuildConfig";

            try {
                Class<?> buildConfigClass = Class.forName(buildConfigClassName);
                // getField finds public fields only, and get ignores its instance argument because
                // these fields are static.
                Field debugField = buildConfigClass.getField("DEBUG");
                // Unboxing rejects a missing value before anything is stored.
                debugFlag = Boolean.valueOf((Boolean)debugField.get(buildConfigClass));

                Field buildTypeField = buildConfigClass.getField("BUILD_TYPE");
                buildType = (String)buildTypeField.get(buildConfigClass);

                Field flavorField = buildConfigClass.getField("FLAVOR");
                flavor = (String)flavorField.get(buildConfigClass);
            } catch (ClassNotFoundException e) {
                // No BuildConfig class in the app package; values stay unset.
            } catch (Exception e) {
                Logger.logError(LOG_TAG, "AppBuildConfigHelper.debug() method failed", e);
            }

            // Set after a failure too, so later calls return at once instead of retrying; fields
            // assigned before an exception keep their values.
            initialized = true;
        }
    }
}
