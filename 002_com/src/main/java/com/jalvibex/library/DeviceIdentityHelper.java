/*
 * Keeps a generated app id and a stored device identity in the preferences store, and reports when
 * the identity from the core's device info no longer matches the stored one. ensureDeviceIdentity
 * creates both only when the app id is missing. clearDeviceIdentity drops the id so that the
 * ensure call it makes produces a fresh one. needsIdentityRefresh expects an app id to exist
 * already and reports false without one.
 */
package com.jalvibex.library;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.jalvibex.library.data.DeviceIdentity;
import com.jalvibex.library.resourcestore.JalvibexPreferences;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.StringUtils;

import java.util.UUID;

/**
 * Helper class for device identity operations.
 */
class DeviceIdentityHelper {
    private final static String logTag = DeviceIdentityHelper.class.getSimpleName();

    /**
     * Checks whether the provided device identity differs from the stored one.
     * @param core A core object.
     */
    static boolean needsIdentityRefresh(JalvibexCore core) {
        // Without an app id there is nothing to compare against, so no refresh is reported.
        if (hasNoIdentity(core.getResourceStore())) {
            return false;
        }

        DeviceIdentity identityStored = core.getResourceStore().getDeviceIdentity();

        if (identityStored == null) {
            //No identity stored yet, so store the current one
            storeDeviceIdentity(core);

            return false;
        }

        // The current identity is read fresh on each call and a true result stores nothing, so the
        // answer stays true until something stores the new identity.
        DeviceIdentity developerProvidedIdentity = core.getDeviceInfo().getDeviceIdentity(core.getApplication());
        return !ObjectUtils.equals(developerProvidedIdentity, identityStored);
    }

    static void clearDeviceIdentity(JalvibexCore core) {
        core.getResourceStore().setAppId(null);
        // Setting the id to null first makes hasNoIdentity true, so ensureDeviceIdentity always
        // generates a new id and overwrites the stored identity.
        ensureDeviceIdentity(core);
    }

    static boolean hasNoIdentity(JalvibexPreferences preferences) {
        return preferences.getAppId() == null;
    }

    static void ensureDeviceIdentity(JalvibexCore core) {
        if (hasNoIdentity(core.getResourceStore())) {
            String deviceId = generateDeviceId(core.getApplication());
            core.getResourceStore().setAppId(deviceId);
            storeDeviceIdentity(core);
        }
    }

    private static void storeDeviceIdentity(JalvibexCore core) {
        DeviceIdentity deviceIdentity = core.getDeviceInfo().getDeviceIdentity(core.getApplication());
        core.getResourceStore().setDeviceIdentity(deviceIdentity);
    }

    private static String generateDeviceId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        boolean isIdValid = !StringUtils.isNullOrEmpty(androidId);
        // Both listed values count the same as a missing id, which sends generation to the random
        // fallback.
        isIdValid &= !"9774d56d682e549c".equals(androidId);
        isIdValid &= !"0000000000000000".equals(androidId);

        boolean isModelAvailable = !StringUtils.isNullOrEmpty(Build.MODEL);

        if (isModelAvailable && isIdValid) {
            // Name-based UUID over model, underscore and ANDROID_ID, so the same device yields the
            // same id on every call; getBytes uses the platform default charset.
            return UUID.nameUUIDFromBytes((Build.MODEL + "_" + androidId).getBytes()).toString();
        }

        //fallback to a random id
        return UUID.randomUUID().toString();
    }

    private DeviceIdentityHelper() { }
}
