package com.jalvibex.library;

import android.Manifest;

import com.jalvibex.library.data.AppInfo;
import com.jalvibex.library.data.DeviceIdentity;
import com.jalvibex.library.resourcestore.JalvibexPreferences;
import com.jalvibex.library.serverapi.data.event.Scope;
import com.jalvibex.library.util.LogWrapper;
import com.jalvibex.library.util.ObjectUtils;
import com.jalvibex.library.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;

import org.apache.commons.io.FileUtils;

/**
 * Serves as a proxy that stores information related to the app (e.g. app identifier) in file and
 * restores it from file in case Android backup was performed for the current application.
 */
public class AppInfoFileHandler {
    private static final String sLogTag = AppInfoFileHandler.class.getSimpleName();
    private static final String CHARSET_NAME = "UTF-8";

    private AppInfoFileHandler() {

    }

    /**
     * Determine if it the first run of application at device upon backup restore or remove device identity (imei
     * change, backup, data restore) within app reinstallation. For this purpose it uses a couple of heuristics
     * starting from making assumption that app id was removed from SharedPreferences, then determines if
     * information, stored in shared preferences, still relevant.
     * @param environment Jalvibex environment
     * @return true if first run is detected and false otherwise
     */
    public static boolean isRestoredFromBackup(JalvibexEnvironment environment) {
        // No stored app id means this is a first run, not a restore. handleFirstRun covers that
        // case, so false is returned here.
        if (isFirstRun(environment.getPreferences())) {
            return false;
        }

        final DeviceIdentity presumablyIdenticalDeviceIdentity = environment.getPreferences().getDeviceIdentity();
        // With no saved identity there is nothing to compare against. The current identity is
        // stored and the run counts as the same device.
        if (presumablyIdenticalDeviceIdentity == null) {
            updateDeviceIdentityInPreferences(environment);
            return false;
        }
        final DeviceIdentity deviceIdentity = environment
                                                .getDeviceInfoProvider()
                                                .getDeviceIdentity(environment.getApplication());
        // A differing identity means the preferences came from another device or install, such as
        // a restored backup.
        return !ObjectUtils.equals(deviceIdentity, presumablyIdenticalDeviceIdentity);
    }

    /**
     * Handles the first run of application at device upon backup restore.
     * @param environment Jalvibex environment
     */
    public static void handleRestoredFromBackup(JalvibexEnvironment environment) {
        // The app id must be cleared first so that isFirstRun becomes true. Otherwise
        // handleFirstRun returns at once and does nothing.
        environment.getPreferences().putAppId(null);
        handleFirstRun(environment);
    }

    /**
     * Determine if it the first run of application at the device.
     * @param preferences Preferences of Jalvibex
     * @return true if first run is detected and false otherwise
     */
    public static boolean isFirstRun(JalvibexPreferences preferences) {
        return preferences.getAppId() == null;
    }

    /**
     * Handles the first run of application at device.
     * @param environment Jalvibex environment
     */
    public static void handleFirstRun(JalvibexEnvironment environment) {
        if (!isFirstRun(environment.getPreferences())) {
            return;
        }

        final File appInfoFile = getAppInfoFile(environment);
        // Without a file path or storage permission, the id is kept only in preferences and a
        // fresh one is generated.
        if (appInfoFile == null ||
                !RequestPermissionsActivity.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            // Unfortunately, we can't store application identifier on external storage.
            environment.getPreferences().putAppId(generateAppId());
        } else if (!appInfoFile.exists() || !restoreDataFromAppInfoFile(environment, appInfoFile)) {
            // This runs when the file is missing, unreadable, or holds an empty id. A new id
            // replaces it and is written out.
            createNewAppInfoFile(environment, appInfoFile);
        }

        // This is saved last so the next isRestoredFromBackup check compares against this device.
        updateDeviceIdentityInPreferences(environment);
    }

    /**
     * Update cached e-mail value this way it will be added to backup of app.
     * @param environment Jalvibex environment
     * @param newValue new e-mail value
     */
    public static void updateEmailInFile(JalvibexEnvironment environment,
                                         String newValue) {
        if (!RequestPermissionsActivity.isPermissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            return;
        }

        final File appInfoFile = getAppInfoFile(environment);
        if (appInfoFile == null) {
            return;
        }
        // The whole file is rewritten with the current app id. A null or empty email is stored as
        // null.
        final AppInfo newInfo = (new AppInfo())
                                    .withAppId(environment.getPreferences().getAppId())
                                    .withEmail(encodeEmail(newValue));
        createNewAppInfoFile(environment, appInfoFile, newInfo);
    }

    /**
     * Get the app info file.
     * @param environment Jalvibex environment
     * @return App info file.
     */
    private static File getAppInfoFile(JalvibexEnvironment environment) {
        final String appInfoFilePath = environment.getResourceStore().getAppIdFilePath();
        if (appInfoFilePath == null) {
            return null;
        }

        return new File(appInfoFilePath);
    }

    /**
     * Restore data from existing application identifier file.
     * @param environment Jalvibex environment
     * @param appIdFile existing application identifier file
     * @return whether data was restored successfully or not.
     */
    private static boolean restoreDataFromAppInfoFile(JalvibexEnvironment environment,
                                                      File appIdFile) {
        try {
            final String infoJson = FileUtils.readFileToString(appIdFile, CHARSET_NAME);
            final AppInfo appInfo = environment.fromJson(infoJson, AppInfo.class);

            // A file that parses but has no id counts as a failure, so the caller creates a new
            // file.
            if (StringUtils.isNullOrEmpty(appInfo.AppId)) {
                LogWrapper.logException(sLogTag, "App id, read from file, is an empty string", null, Scope.Generation);
                return false;
            }
            environment.getPreferences().putAppId(appInfo.AppId);
            environment.getPreferences().putLastEmail(decodeEmail(appInfo.Email));

            return true;
        } catch (Exception e) {
            // Any read or parse error, including a null parse result, returns false so the caller
            // writes a new file.
            LogWrapper.logException(sLogTag, "Failed to read app info from file", e, Scope.Generation);
            return false;
        }
    }

    /**
     * Create application info file.
     * @param environment Jalvibex environment
     * @param appIdFile app info file
     */
    private static void createNewAppInfoFile(JalvibexEnvironment environment,
                                             File appIdFile) {
        final String newAppId = generateAppId();
        // The id goes into preferences before the write, so a failed write below still leaves a
        // usable id.
        environment.getPreferences().putAppId(newAppId);

        final AppInfo newInfo = (new AppInfo()).withAppId(newAppId);
        createNewAppInfoFile(environment, appIdFile, newInfo);
    }

    /**
     * Create application info file.
     * @param environment Jalvibex environment
     * @param appIdFile app info file
     * @param newAppInfo new application info object to write to file
     */
    private static void createNewAppInfoFile(JalvibexEnvironment environment,
                                             File appIdFile,
                                             AppInfo newAppInfo) {
        final String newInfoJson = environment.toJson(newAppInfo);
        try {
            FileUtils.writeStringToFile(appIdFile, newInfoJson, Charset.forName(CHARSET_NAME));
        } catch (IOException e) {
            // Write failures are only logged and the caller is not told.
            LogWrapper.logException(sLogTag, "Failed to store app info to file", e, Scope.Generation);
        }
    }

    /**
     * Encodes email, so that it could be stored in file and if someone manages to get read access to file
     * they still were not able to read it.
     *
     * @param email email to encode
     * @return encoded email
     */
    static byte[] encodeEmail(String email) {
        if (StringUtils.isNullOrEmpty(email)) {
            return null;
        }

        // Encoding reverses the UTF-8 bytes, then adds one to each of the first 126. For example,
        // "ab" becomes "ba", then "cb". A byte at 127 wraps to -128, which decoding reverses.
        final byte[] emailBytes = email.getBytes(Charset.forName(CHARSET_NAME));
        swapInplace(emailBytes);
        for (int i = 0; i < emailBytes.length; ++i) {
            if (i < 126) {
                emailBytes[i]++;
            }
        }
        return emailBytes;
    }

    /**
     * Swaps the content of byte array in-place.
     * @param bytes to use
     */
    private static void swapInplace(byte[] bytes) {
        // Mirrored pairs are swapped, and the middle byte of an odd length stays put. For example,
        // length 5 swaps 0 with 4 and 1 with 3.
        for (int i = 0; i < bytes.length / 2; i ++) {
            final byte t = bytes[i];
            bytes[i] = bytes[bytes.length - i - 1];
            bytes[bytes.length - i - 1] = t;
        }
    }

    /**
     * Update current device identity in preferences. After updating, Jalvibex will be able to
     * detect that application was moved to another device.
     * @param environment Jalvibex environment
     */
    private static void updateDeviceIdentityInPreferences(JalvibexEnvironment environment) {
        final DeviceIdentity deviceIdentity = environment
                                                .getDeviceInfoProvider()
                                                .getDeviceIdentity(environment.getApplication());
        environment.getPreferences().putDeviceIdentity(deviceIdentity);
    }

    /**
     * Decodes email which was encoded with the encodeEmail method.
     *
     * @param encodedEmail email to decode
     * @return decoded email
     */
    static String decodeEmail(byte[] encodedEmail) {
        if (encodedEmail == null) {
            return null;
        }

        // This undoes encodeEmail in reverse order. It first subtracts one over the same first 126
        // positions, then reverses. The given array is modified in place.
        for (int i = 0; i < encodedEmail.length; ++i) {
            if (i < 126) {
                encodedEmail[i]--;
            }
        }
        swapInplace(encodedEmail);
        return new String(encodedEmail, Charset.forName(CHARSET_NAME));
    }

    /**
     * Generate a new application identifier.
     * @return a new application identifier
     */
    private static String generateAppId() {
        // A random UUID in its 36-character text form.
        return UUID.randomUUID().toString();
    }
}
