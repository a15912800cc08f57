/*
 * Keeps three app identifiers in preferences, together with a snapshot of the device identity
 * taken when they were made. ensureIdentity generates the identifiers and the snapshot only when
 * the primary app id is missing. isIdentityChanged compares the stored snapshot with the current
 * device. resetIdentity clears the identifiers so that ensureIdentity builds new ones. The primary
 * app id alone decides whether an identity exists.
 */
package com.jalvibex.library;

import android.os.Build;

import com.jalvibex.library.data.DeviceIdentity;
import com.jalvibex.library.resourcestore.JalvibexPreferences;
import com.jalvibex.library.util.DeviceInfoProvider;

import java.util.UUID;

abstract class DeviceIdentitySetup {
    /**
     * Returns false when no identity exists. When ids exist but no snapshot does, it stores the
     * current device and reports no change, so the first real comparison happens on a later call.
     */
    static boolean isIdentityChanged(JalvibexCore sdkContext) {
        if (isUnset(sdkContext.getPreferences())) {
            return false;
        }
        DeviceIdentity deviceIdentity = sdkContext.getPreferences().getDeviceIdentity();
        if (deviceIdentity == null) {
            // no stored identity yet, store the current one
            storeCurrentDevice(sdkContext);
            return false;
        }
        DeviceInfoProvider deviceInfoProvider = DeviceInfoProvider.getInstance();
        DeviceIdentity currentDeviceIdentity = deviceInfoProvider.getDeviceIdentity();

        return !ObjectUtils.objectsEqual(currentDeviceIdentity, deviceIdentity);
    }

    /**
     * Clearing the primary id is what makes ensureIdentity regenerate the ids. That call also
     * overwrites the stored device snapshot with the current one.
     */
    static void resetIdentity(JalvibexCore sdkContext) {
        sdkContext.getPreferences().setAppId(null);
        sdkContext.getPreferences().setAppId2(null);
        sdkContext.getPreferences().setAppId3(null);

        ensureIdentity(sdkContext);
    }

    static boolean isUnset(JalvibexPreferences preferences) {
        return preferences.getAppId() == null;
    }

    static void ensureIdentity(JalvibexCore sdkContext) {
        // Existing identifiers are never regenerated here; only resetIdentity clears them first.
        if (!isUnset(sdkContext.getPreferences())) {
            return;
        }
        generateIdentity(sdkContext);

        storeCurrentDevice(sdkContext);
    }

    private static void storeCurrentDevice(JalvibexCore sdkContext) {
        DeviceInfoProvider deviceInfoProvider = DeviceInfoProvider.getInstance();
        DeviceIdentity currentDeviceIdentity = deviceInfoProvider.getDeviceIdentity();

        sdkContext.getPreferences().setDeviceIdentity(currentDeviceIdentity);
    }

    private static void generateIdentity(JalvibexCore sdkContext)
    {
        AppContextProvider.getApplication();

        // Known placeholder values are not usable as an identifier; fall back to a random UUID then
        String umbrellaId = DeviceInfoProvider.getAndroidId();
        boolean hasUmbrellaId = !StringUtils.isNullOrEmpty(umbrellaId) && !"9774d56d682e549c".equals(umbrellaId) && !"0000000000000000".equals(umbrellaId) ;

        String deviceModel = Build.MODEL;
        // With a usable Android id and a non-empty model, the key is the model and the id joined
        // by "_", e.g. "Pixel_" followed by the id. Otherwise the key is a random UUID string, so
        // that identifier differs on each generation.
        String umbrellaKey = hasUmbrellaId && !StringUtils.isNullOrEmpty(deviceModel) ?
                deviceModel + "_" + umbrellaId :
                UUID.randomUUID().toString();
        sdkContext.getPreferences().setAppId(StringUtils.nameBasedUuid(umbrellaKey));

        // The second and third ids come from seeds supplied by DeviceInfoProvider, with no
        // placeholder check.
        String appId2SeedValue = DeviceInfoProvider.getAppId2Seed();
        sdkContext.getPreferences().setAppId2(StringUtils.nameBasedUuid(appId2SeedValue));

        String appId3SeedValue =DeviceInfoProvider.getAppId3Seed();
        sdkContext.getPreferences().setAppId3(StringUtils.nameBasedUuid(appId3SeedValue));
    }
}
