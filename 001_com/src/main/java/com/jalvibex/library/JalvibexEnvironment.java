/*
 * Holds the SDK's process-wide state in one lazily created singleton: app token, options, access
 * token, user identifier, wrapper and event filters, backed by the "global" preferences store.
 * persistSession updates the token and options in memory at once and writes them on the storage
 * thread, with the options serialized and Base64-encoded. restoreSession reads them back and keeps
 * the current options if decoding fails. The build id is computed once and cached, taken in turn
 * from an assets properties file, from manifest meta-data, or as a name-based UUID built from the
 * token and version. The class initializer posts getInstance to the aux thread, so the singleton
 * gets built in the background once the class is loaded.
 */
package com.jalvibex.library;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.jalvibex.library.contracts.exchange.EventFilter;
import com.jalvibex.library.contracts.internal.JalvibexWrapper;
import com.jalvibex.library.contracts.options.OptionsContainer;
import com.jalvibex.library.options.JalvibexOptionsFactory;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.preferences.JalvibexPreferencesProvider;
import com.jalvibex.library.shared.preferences.Preferences;
import com.jalvibex.library.shared.threading.JalvibexHandlerWrapper;
import com.jalvibex.library.shared.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

@RestrictTo(RestrictTo.Scope.LIBRARY)
public final class JalvibexEnvironment {
    private static final String LOG_TAG = "JalvibexEnvironment";

    private static volatile JalvibexEnvironment instance;
    /**
     * Sentinel stored when a null filter is registered, so hasEventFilter still reports the class
     * while getEventFilter returns null for it.
     */
    private static final EventFilter NO_OP_EVENT_FILTER = (event, continuation) -> {};

    static {
        JalvibexHandlerWrapper.runOnAuxThread(JalvibexEnvironment::getInstance);
    }

    /**
     * Double-checked locking on the volatile field, so only one instance is built even when the
     * aux-thread call and a caller race.
     */
    public static JalvibexEnvironment getInstance() {
        if (instance == null) {
            synchronized (JalvibexEnvironment.class) {
                if (instance == null) {
                    instance = new JalvibexEnvironment();
                }
            }
        }

        return instance;
    }

    private final Preferences preferences;
    private String appToken;
    private OptionsContainer options;
    private volatile String applicationBuildId = null;
    /**
     * Keyed by event class; a ConcurrentHashMap because registration and lookup may run on
     * different threads.
     */
    private final Map eventFilters = new ConcurrentHashMap();

    @NonNull
    public OptionsContainer getOptions() {
        return this.options;
    }

    @Nullable
    public String getAppToken() {
        return this.appToken;
    }

    private String accessToken;

    @Nullable
    public String getAccessToken() {
        return this.accessToken;
    }

    public void setAccessToken(@Nullable final String accessToken) {
        this.accessToken = accessToken;
    }

    public boolean isInvalidAppToken(@NonNull final String appToken) {
        // A null default means no tokens have been stored yet, which counts as not invalid.
        final Set<String> blacklistedTokens = preferences.getStringSet("blacklisted_app_tokens", null);
        if (blacklistedTokens == null) {
            return false;
        }

        return blacklistedTokens.contains(appToken);
    }

    public void addInvalidAppToken(@NonNull final String invalidAppToken) {
        Set<String> blacklistedTokens = preferences.getStringSet("blacklisted_app_tokens", null);

        if (blacklistedTokens == null) {
            blacklistedTokens = new HashSet<>();
        }

        // Set.add returns false for a token already present, so a duplicate causes no preferences
        // write.
        if (blacklistedTokens.add(invalidAppToken)) {
            preferences.put("blacklisted_app_tokens", blacklistedTokens);
        }
    }

    void persistSession(final String appToken, final OptionsContainer options) {
        this.appToken = appToken;
        this.options = options;
        // Logger verbosity follows the new options right away, before the background write
        // finishes.
        applyVerboseSetting();

        JalvibexHandlerWrapper.runOnStorageThread(() -> {
            preferences.put("last_app_token", appToken);

            final byte[] bytes = JalvibexOptionsFactory.serializeOptionsToBytes(options);
            if (bytes != null) {
                final String optionsSerialized = Base64.encodeToString(bytes, Base64.NO_WRAP);
                preferences.put("last_options", optionsSerialized);
            } else {
                // An empty string marks options that could not be serialized; restoreSession
                // treats it the same as nothing saved.
                preferences.put("last_options", "");
            }
        });
    }

    void restoreSession() {
        // May set the token to null when no session was ever persisted.
        this.appToken = preferences.getString("last_app_token", null);

        final String optionsSerialized = preferences.getString("last_options", null);
        if (!StringUtils.isNullOrEmpty(optionsSerialized)) {
            try {
                final OptionsContainer savedOptions = JalvibexOptionsFactory.deserializeOptionsFromBytes(Base64.decode(optionsSerialized, Base64.NO_WRAP));
                // A null result or an exception keeps the current options, which are the defaults
                // from the constructor on a fresh instance.
                if (savedOptions != null) {
                    this.options = savedOptions;
                    applyVerboseSetting();
                }
            } catch (Throwable tr) {
                JalvibexLogger.e(LOG_TAG, "Failed to restore options", tr);
            }
        }
    }

    @NonNull
    public String getApplicationBuildId() {
        // Once any value is stored, including an empty one, it is returned from then on; the two
        // early empty returns below are not cached, so later calls retry them.
        if (applicationBuildId != null) {
            return applicationBuildId;
        }

        final Application application = JalvibexContextProvider.getApplication();
        if (application == null) {
            return "";
        }

        String calculatedBuildId = null;

        calculatedBuildId = readBuildIdFromAsset(application);

        if (StringUtils.isNullOrEmpty(calculatedBuildId)) {
            calculatedBuildId = readBuildIdFromManifestMetaData(application);
        }

        if (StringUtils.isNullOrEmpty(calculatedBuildId)) {
            final String token = this.appToken;
            if (token == null) {
                // Without a token no UUID can be built yet; returning without caching lets a call
                // made after persistSession succeed.
                return "";
            }

            calculatedBuildId = synthesizeBuildIdFromVersion(application, token);
        }

        // If synthesis throws, null becomes "" and is cached, so no later call recalculates it.
        applicationBuildId = StringUtils.nullToEmpty(calculatedBuildId);
        return applicationBuildId;
    }

    @NonNull
    public Map<String, Serializable> getServerApiEnvironmentMap(@Nullable final OptionsContainer options) {
        return ServerApiEnvironment.buildEnvironmentMap(options);
    }

    private volatile JalvibexWrapper wrapper;

    public void setWrapper(@Nullable JalvibexWrapper wrapper) {
        this.wrapper = wrapper;
    }

    @Nullable
    public JalvibexWrapper getWrapper() {
        return this.wrapper;
    }

    void registerEventFilter(final Class<?> eventClass, final EventFilter eventFilter) {
        // Null is replaced by the sentinel, because a ConcurrentHashMap does not accept null
        // values.
        final EventFilter filter = eventFilter != null ? eventFilter : NO_OP_EVENT_FILTER;

        eventFilters.put(eventClass, filter);
    }

    boolean hasEventFilter(final Class<?> eventClass) {
        return eventFilters.containsKey(eventClass);
    }

    EventFilter getEventFilter(final Class<?> eventClass) {
        final EventFilter eventFilter = (EventFilter) eventFilters.get(eventClass);
        // Compared by identity, so only the shared sentinel is hidden.
        return eventFilter == NO_OP_EVENT_FILTER ? null : eventFilter;
    }

    private JalvibexEnvironment() {
        final Preferences prefs = JalvibexPreferencesProvider.getPreferences("global", true);
        this.preferences = prefs;

        // Defaults are in place from construction, so getOptions returns a value even before any
        // session is persisted or restored.
        this.options = JalvibexOptionsFactory.createDefaultOptionsContainer();
        applyVerboseSetting();

        // Restores the identifier that setUserIdentifier saved in an earlier run.
        this.userIdentifier = prefs.getString("user_identifier", null);
    }

    private void applyVerboseSetting() {
        boolean debug = false;
        final OptionsContainer current = this.options;
        if (current != null) {
            // Only this option decides logger verbosity; when it is absent, the default FALSE
            // turns verbose logging off.
            debug = current.getOption("com.jalvibex.option.$$DEBUG", Boolean.FALSE).booleanValue();
        }

        com.jalvibex.library.shared.logging.JalvibexLogger.setVerbose(debug);
    }

    /**
     * Reads the build-id from {@code jalvibex_build_id.properties} in the app assets.
     */
    @Nullable
    private static String readBuildIdFromAsset(@NonNull final Application application) {
        // try-with-resources closes the asset stream; a missing asset shows up as an IOException
        // and is ignored without logging.
        try (InputStream is = application.getAssets().open("jalvibex_build_id.properties")) {
            final Properties props = new Properties();
            props.load(is);
            return sanitizeBuildId(props.getProperty("jalvibex.build_id"));
        } catch (IOException ignored) {
            return null;
        } catch (Throwable tr) {
            JalvibexLogger.w(LOG_TAG, "Failed to read build-id asset: " + tr);
            return null;
        }
    }

    @Nullable
    private static String sanitizeBuildId(@Nullable final String buildId) {
        if (buildId == null) {
            return null;
        }

        final String trimmed = buildId.trim();
        // Whitespace is trimmed and the literal text "null" in any case counts as absent; for
        // example " NULL " becomes null, and "abc " becomes "abc".
        if (trimmed.isEmpty() || "null".equalsIgnoreCase(trimmed)) {
            return null;
        }

        return trimmed;
    }

    /**
     * Reads the build-id from the application's manifest meta-data.
     */
    @Nullable
    private static String readBuildIdFromManifestMetaData(@NonNull final Application application) {
        try {
            final ApplicationInfo appInfo = application.getPackageManager().getApplicationInfo(
                    application.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            if (metaData == null) {
                return null;
            }
            return sanitizeBuildId(metaData.getString("com.jalvibex.android.BUILD_UUID"));
        } catch (Throwable tr) {
            JalvibexLogger.e(LOG_TAG, "Failed to read build-id from manifest meta-data", tr);
            return null;
        }
    }

    /**
     * Deterministic fallback derived from the app token and the package version info.
     */
    @Nullable
    private static String synthesizeBuildIdFromVersion(@NonNull final Application application, @NonNull final String appToken) {
        try {
            final PackageInfo packageInfo = application.getPackageManager().getPackageInfo(application.getPackageName(), 0);
            final String versionName = packageInfo.versionName == null ? "" : packageInfo.versionName;
            final long versionCode;
            // From API 28 the long version code is used, which also carries the major version
            // bits.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = packageInfo.getLongVersionCode();
            } else {
                versionCode = packageInfo.versionCode;
            }
            // The unit-separator character between fields keeps token "ab" with version "c" apart
            // from "a" with "bc"; for token "T", versionName "1.2" and code 7, the seed is T, 1.2
            // and 7 joined by it, and nameUUIDFromBytes turns it into the same type-3 UUID on
            // every run.
            final String seed = appToken + '\u001F' + versionName + '\u001F' + versionCode;
            return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString();
        } catch (Throwable tr) {
            JalvibexLogger.w(LOG_TAG, "Failed to synthesize build-id from version info: " + tr);
            return null;
        }
    }

    public synchronized void setUserIdentifier(@Nullable final String newValue) {
        // An unchanged value skips the preferences write; clearUserIdentifier passes null through
        // this same path.
        if (Objects.equals(userIdentifier, newValue)) {
            return;
        }

        userIdentifier = newValue;
        preferences.put("user_identifier", newValue);
    }

    @Nullable
    public String getUserIdentifier() {
        return userIdentifier;
    }

    public void clearUserIdentifier() {
        setUserIdentifier(null);
    }

    @Nullable
    public Map<String, Serializable> getAttributes() {
        return JalvibexAttributeContext.getInstance().getAttributes();
    }

    private String                                          userIdentifier;
}
