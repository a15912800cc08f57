/*
 * Tracks the device's NFC adapter state for a lazily created singleton and exposes cached
 * capability and connection snapshots. The constructor checks the NFC hardware feature, reads the
 * initial on/off state, and registers a broadcast receiver on workHandler. The receiver feeds
 * adapter state changes into updateState, which notifies listeners and zeroes lastUpdateTime so
 * the next connection query hits the adapter. Capabilities are queried once and kept; connection
 * info is refreshed at most every two seconds unless forced. One lock guards the NfcManager lookup
 * and receiver creation, and the capabilities and connectionInfo objects serve as their own
 * monitors.
 */
package com.jalvibex.library.shared.trackers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.util.ArrayMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.util.TimeUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public final class JalvibexTrackerNfc extends JalvibexTrackerBase<JalvibexTrackerNfc.NfcListener> {

    /**
     * Represents the Near Field Communication (NFC) states of a device.
     */
    public enum NfcState {
        /**
         * The positive values are matched against NfcAdapter.EXTRA_ADAPTER_STATE in
         * AdapterStateReceiver, so they must line up with NfcAdapter's STATE_OFF,
         * STATE_TURNING_ON, STATE_ON and STATE_TURNING_OFF. The negative ones come only from this
         * class.
         */
        Unavailable("unavailable", -2),
        Unknown("unknown", -1),
        Off("off", 1),
        TurningOn("turning_on", 2),
        On("on", 3),
        TurningOff("turning_off", 4);

        private final String stateName;
        private final int value;

        NfcState(String name, int value) {
            stateName = name;
            this.value = value;
        }

        @Nullable
        public static NfcState fromIntValue(int value, @Nullable NfcState defaultResult) {
            for (NfcState state : NfcState.values()) {
                if (state.value == value) {
                    return state;
                }
            }
            return defaultResult;
        }

        @NonNull
        @Override
        public String toString() {
            // The lowercase name is what toMap writes under "state", so renaming it changes the
            // map output.
            return stateName;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Each Boolean is null when its API level is not reached, when the adapter is absent, or when
     * the call threw. queried records that the one-time probe has run.
     */
    public static final class NfcCapabilities {

        private boolean queried;
        private Boolean secureNfcSupported;
        private Boolean readerOptionSupported;
        private Boolean observeModeSupported;
        private Boolean tagIntentAppPreferenceSupported;

        boolean isQueried() {
            return queried;
        }

        void queryCapabilities(NfcManager nfcManager) {
            if (queried) {
                return;
            }

            final NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
            if (nfcAdapter == null) {
                // An absent adapter still counts as queried, so capabilities are never probed
                // again, even if an adapter appears later.
                queried = true;
                return;
            }

            // Each probe has its own try block, so one failing call leaves only its own field null
            // and the rest are still filled.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    secureNfcSupported = nfcAdapter.isSecureNfcSupported();
                }
            } catch (Throwable e) {
                JalvibexLogger.e("JalvibexTrackerNfc", "Failed to obtain NFC Secure NFC support", e);
            }

            try {
                if (Build.VERSION.SDK_INT >= 35) {
                    readerOptionSupported = nfcAdapter.isReaderOptionSupported();
                }
            } catch (Throwable e) {
                JalvibexLogger.e("JalvibexTrackerNfc", "Failed to obtain NFC Reader Option support", e);
            }

            try {
                if (Build.VERSION.SDK_INT >= 35) {
                    observeModeSupported = nfcAdapter.isObserveModeSupported();
                }
            } catch (Throwable e) {
                JalvibexLogger.e("JalvibexTrackerNfc", "Failed to obtain NFC Observe Mode support", e);
            }

            try {
                if (Build.VERSION.SDK_INT >= 36) {
                    tagIntentAppPreferenceSupported = nfcAdapter.isTagIntentAppPreferenceSupported();
                }
            } catch (Throwable e) {
                JalvibexLogger.e("JalvibexTrackerNfc", "Failed to obtain NFC Tag Intent App Preference support", e);
            }

            queried = true;
        }

        /**
         * Returns is device support NSC or not.
         *
         * @return - true, if NSC supported. Otherwise false. Returns null if was unable to determine NFC state.
         */
        @Nullable
        public Boolean getIsSecureNfcSupported() {
            return secureNfcSupported;
        }

        /**
         * Returns whether the NFC adapter supports the reader option.
         *
         * @return - true, if supported. Otherwise false. Returns null if was unable to determine NFC state.
         */
        @Nullable
        public Boolean getIsReaderOptionSupported() {
            return readerOptionSupported;
        }

        /**
         * Returns true if {@link NfcAdapter#setObserveModeEnabled(boolean)} is supported.
         *
         * @return - true, if supported. Otherwise false. Returns null if was unable to determine NFC state.
         */
        @Nullable
        public Boolean getIsObserveModeSupported() {
            return observeModeSupported;
        }

        /**
         * Returns whether the NFC adapter supports the tag intent app preference.
         *
         * @return - true, if supported. Otherwise false. Returns null if was unable to determine NFC state.
         */
        @Nullable
        public Boolean getIsTagIntentAppPreferenceSupported() {
            return tagIntentAppPreferenceSupported;
        }

        /**
         * Returns map, that contains NFC capabilities.
         *
         * @param optimizeForSize - if true, an {@link ArrayMap} is used.
         * @return - converted to map object.
         */
        @NonNull
        public Map<String, Object> toMap(boolean optimizeForSize) {
            // Only the keys whose value is known are written, so an empty map means nothing could
            // be determined.
            final Map<String, Object> result = optimizeForSize ?
                new ArrayMap<>() :
                new HashMap<>();

            if (secureNfcSupported != null) {
                result.put("is_secure_nfc_supported", secureNfcSupported);
            }

            if (readerOptionSupported != null) {
                result.put("is_reader_option_supported", readerOptionSupported);
            }

            if (observeModeSupported != null) {
                result.put("is_observe_mode_supported", observeModeSupported);
            }

            if (tagIntentAppPreferenceSupported != null) {
                result.put("is_tag_intent_app_preference_supported", tagIntentAppPreferenceSupported);
            }

            return result;
        }
    }

    /**
     * A reusable snapshot that getNfcConnectionInfo returns as the same instance every time; each
     * refresh mutates it in place, so a caller's reference sees later values.
     */
    public static final class NfcConnectionInfo {

        @NonNull
        private NfcState state;
        private Boolean secureNfcEnabled;
        private Boolean readerOptionEnabled;
        private Boolean observeModeEnabled;
        private Boolean tagIntentAllowed;

        public NfcConnectionInfo() {
            state = NfcState.Unknown;
        }

        /**
         * A call that throws leaves its field at the value from the previous query rather than
         * clearing it.
         */
        private void loadExtendedStates(NfcAdapter nfcAdapter) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    secureNfcEnabled = nfcAdapter.isSecureNfcEnabled();
                }
            } catch (Throwable e) {
                JalvibexLogger.e("JalvibexTrackerNfc", "Failed to obtain NFC Secure NFC enabled state", e);
            }

            try {
                if (Build.VERSION.SDK_INT >= 35) {
                    readerOptionEnabled = nfcAdapter.isReaderOptionEnabled();
                }
            } catch (Throwable e) {
                JalvibexLogger.e("JalvibexTrackerNfc", "Failed to obtain NFC Reader Option enabled state", e);
            }

            try {
                if (Build.VERSION.SDK_INT >= 35) {
                    observeModeEnabled = nfcAdapter.isObserveModeEnabled();
                }
            } catch (Throwable e) {
                JalvibexLogger.e("JalvibexTrackerNfc", "Failed to obtain NFC Observe Mode enabled state", e);
            }

            try {
                if (Build.VERSION.SDK_INT >= 36) {
                    // API 36 method, called by reflection: the compile SDK is 35.
                    tagIntentAllowed = (Boolean) NfcAdapter.class.getMethod("isTagIntentAllowed").invoke(nfcAdapter);
                }
            } catch (Throwable e) {
                JalvibexLogger.e("JalvibexTrackerNfc", "Failed to obtain NFC Tag Intent allowed state", e);
            }
        }

        boolean queryConnectionState(NfcManager nfcManager) {
            // Returns false when there is no adapter, with the state set to Unavailable, or when
            // isEnabled throws, with the state left as it was. This path only ever produces On or
            // Off.
            final NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
            if (nfcAdapter == null) {
                state = NfcState.Unavailable;
                return false;
            }

            try {
                final boolean enabled = nfcAdapter.isEnabled();
                // The state is derived from isEnabled on every query, so a toggle since the last
                // query shows.
                state = enabled 
                    ? NfcState.On 
                    : NfcState.Off;

                loadExtendedStates(nfcAdapter);

                return true;
            } catch (Throwable e) {
                JalvibexLogger.e("JalvibexTrackerNfc", "Failed to obtain NFC state", e);
                return false;
            }
        }

        void setState(@NonNull NfcState state) {
            this.state = state;
        }

        /**
         * Returns NFC state.
         *
         * @return current state.
         */
        @NonNull
        public NfcState getState() {
            return state;
        }

        /**
         * Returns is secure NFC enabled or not.
         *
         * @return - true, if Secure NFC is enabled. Otherwise false. Returns null if was unable to determine NFC state.
         */
        @Nullable
        public Boolean getIsSecureNfcEnabled() {
            return secureNfcEnabled;
        }

        /**
         *  Returns true if reader option is enabled.
         */
        @Nullable
        public Boolean getIsReaderOptionEnabled() {
            return readerOptionEnabled;
        }

        /**
         * Returns true if observe mode is enabled.
         */
        @Nullable
        public Boolean getIsObserveModeEnabled() {
            return observeModeEnabled;
        }

        /**
         * Returns {@code true} if tag intent is allowed, else {@code false}.
         *
         * @return {@code true} if tag intent is allowed, else {@code false}.
         */
        @Nullable
        public Boolean getIsTagIntentAllowed() {
            return tagIntentAllowed;
        }

        /**
         * Returns map, that contains NFC information.
         *
         * @param optimizeForSize - if true, an {@link ArrayMap} is used.
         * @return - converted to map object.
         */
        @NonNull
        public Map<String, Object> toMap(boolean optimizeForSize) {
            final Map<String, Object> result = optimizeForSize ?
                new ArrayMap<>() :
                new HashMap<>();

            result.put("state", state.toString());

            if (secureNfcEnabled != null) {
                result.put("is_secure_nfc_enabled", secureNfcEnabled);
            }

            if (readerOptionEnabled != null) {
                result.put("is_reader_option_enabled", readerOptionEnabled);
            }

            if (observeModeEnabled != null) {
                result.put("is_observe_mode_enabled", observeModeEnabled);
            }

            if (tagIntentAllowed != null) {
                result.put("is_tag_intent_allowed", tagIntentAllowed);
            }

            return result;
        }
    }

    private static final class AdapterStateReceiver extends BroadcastReceiver {

        /**
         * Held weakly so the registered receiver does not keep the tracker alive; a cleared
         * reference makes the broadcast a no-op.
         */
        private final WeakReference<JalvibexTrackerNfc> trackerRef;

        AdapterStateReceiver(JalvibexTrackerNfc tracker) {
            this.trackerRef = new WeakReference<>(tracker);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }

            final JalvibexTrackerNfc tracker = trackerRef.get();
            if (tracker == null) {
                return;
            }

            if (NfcAdapter.ACTION_ADAPTER_STATE_CHANGED.equals(action)) {
                // A missing extra defaults to STATE_OFF, and an unrecognised value falls back to
                // Off, so updateState always receives a non-null state.
                final NfcState newState = NfcState.fromIntValue(
                    intent.getIntExtra(NfcAdapter.EXTRA_ADAPTER_STATE, NfcAdapter.STATE_OFF),
                    NfcState.Off
                );
                tracker.updateState(newState);
            }
        }
    }

    public interface NfcListener {
        /**
         * Will be called when NFC global state will be changed.
         *
         * @param state - new state.
         */
        default void onNfcStateChanged(@NonNull NfcState state) {
        }
    }



    /**
     * Guards the lazy NfcManager lookup and receiver creation; the capability and connection
     * snapshots are locked on themselves instead.
     */
    private final Object lock = new Object();

    private final boolean servicesAvailable;
    /**
     * The last state seen by the constructor or by a broadcast. It includes the transitional
     * states and is the fallback when a direct query fails.
     */
    private volatile NfcState nfcState = NfcState.Unknown;
    private volatile NfcManager nfcManager;
    private BroadcastReceiver stateReceiver;

    private final NfcCapabilities capabilities = new NfcCapabilities();
    private final NfcConnectionInfo connectionInfo = new NfcConnectionInfo();

    /**
     * Monotonic time of the last successful connection query. Zero means a refresh is due, because
     * the elapsed time is then at least two seconds for any clock reading of 2000 ms or more.
     */
    private volatile long lastUpdateTime = 0L;

    private static volatile JalvibexTrackerNfc instance;

    private JalvibexTrackerNfc() {
        // The feature flag is computed before registration because registerCallbacks and
        // getNfcManager return early when it is false.
        servicesAvailable = checkFeature("android.hardware.nfc");
        registerCallbacks();
        initialized = true;
    }

    /**
     * Returns instance of the tracker.
     *
     * @return instance of the tracker.
     */
    public static JalvibexTrackerNfc getInstance() {
        if (instance == null) {
            synchronized (JalvibexTrackerNfc.class) {
                if (instance == null) {
                    instance = new JalvibexTrackerNfc();
                }
            }
        }
        return instance;
    }

    private NfcManager getNfcManager() {
        if (!servicesAvailable) {
            return null;
        }

        // Unlocked fast path for the volatile field; the check is repeated under the lock so only
        // one thread performs the system service lookup.
        if (nfcManager != null) {
            return nfcManager;
        }

        synchronized (lock) {
            if (nfcManager == null) {
                final Context context = getContext();
                // Returns null without caching, so a later call can succeed once a context exists.
                if (context == null) {
                    JalvibexLogger.w("JalvibexTrackerNfc", "getNfcManager: context is null");
                    return null;
                }

                try {
                    nfcManager = (NfcManager) context.getApplicationContext().getSystemService(Context.NFC_SERVICE);
                } catch (Throwable e) {
                    JalvibexLogger.e("JalvibexTrackerNfc", "Failed to obtain NfcManager", e);
                }
            }
            return nfcManager;
        }
    }

    private boolean queryConnectionInfo(NfcConnectionInfo connectionInfo) {
        final NfcManager mgr = getNfcManager();
        if (mgr == null) {
            JalvibexLogger.w("JalvibexTrackerNfc", "queryNfcConnectionInternal: NfcManager is unavailable");
            return false;
        }

        try {
            // When the direct query fails, the snapshot takes the broadcast-tracked nfcState,
            // which overwrites an Unavailable just set for a missing adapter. The method still
            // returns true, so the caller records the update time.
            if (!connectionInfo.queryConnectionState(mgr)) {
                connectionInfo.setState(nfcState);
            }
            return true;
        } catch (Throwable e) {
            JalvibexLogger.e("JalvibexTrackerNfc", "Failed to query NFC connection info", e);

            return false;
        }
    }

    private void registerCallbacks() {
        if (!servicesAvailable) {
            return;
        }

        final Context context = getContext();
        if (context == null) {
            JalvibexLogger.w("JalvibexTrackerNfc", "registerNfcCallbacks: context is null");
            return;
        }

        try {
            final NfcManager nfcMgr = getNfcManager();
            if (nfcMgr != null) {
                final NfcAdapter nfcAdapter = nfcMgr.getDefaultAdapter();
                if (nfcAdapter != null) {
                    // The initial state is seeded here so nfcState is On or Off before the first
                    // broadcast arrives rather than Unknown.
                    final boolean enabled = nfcAdapter.isEnabled();
                    nfcState = enabled ? NfcState.On : NfcState.Off;
                }
            }
        } catch (Throwable e) {
            JalvibexLogger.e("JalvibexTrackerNfc", "Failed to obtain initial NFC state", e);
        }

        try {
            synchronized (lock) {
                // The receiver is created only once, so a repeated call reuses the same instance.
                if (stateReceiver == null) {
                    stateReceiver = new AdapterStateReceiver(this);
                }

                final IntentFilter stateFilter = new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
                // The overload that takes the RECEIVER_NOT_EXPORTED flag exists only from API 33.
                // Both branches deliver onReceive on workHandler.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(stateReceiver, stateFilter, null, workHandler, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(stateReceiver, stateFilter, null, workHandler);
                }
            }
        } catch (Throwable e) {
            JalvibexLogger.e("JalvibexTrackerNfc", "Failed to register NFC state receiver", e);
        }
    }

    private void updateState(NfcState newState) {
        // Repeated broadcasts of the same state are ignored, so listeners fire only on a real
        // change.
        if (nfcState != newState) {
            nfcState = newState;
            // Zeroing forces the next getNfcConnectionInfo call to query the adapter even inside
            // the two-second window.
            lastUpdateTime = 0L;

            if (hasListeners() || hasBoundListeners()) {
                for (NfcListener listener : getListeners()) {
                    listener.onNfcStateChanged(newState);
                }

                for (NfcListener listener : getBoundListeners()) {
                    listener.onNfcStateChanged(newState);
                }
            }
        }
    }

    /**
     * Returns true, if NFC services are available on this device.
     *
     * @return true, if NFC services are available on this device, otherwise false.
     */
    public boolean nfcServicesAvailable() {
        return servicesAvailable;
    }

    /**
     * Returns NFC capabilities, that includes information about supported features.
     * <p/>
     * NFC capabilities are obtained only once and cached afterwards.
     *
     * @return NFC capabilities, that includes information about supported features.
     */
    @Nullable
    public NfcCapabilities getNfcCapabilities() {
        final NfcManager mgr = getNfcManager();
        if (mgr == null) {
            JalvibexLogger.w("JalvibexTrackerNfc", "getNfcCapabilities: NfcManager is unavailable");
            return null;
        }

        // The NfcManager is fetched first, outside the monitor; a null manager returns null and
        // leaves the capabilities unqueried for a later call.
        synchronized (capabilities) {
            if (!capabilities.isQueried()) {
                capabilities.queryCapabilities(mgr);
            }

            return capabilities;
        }
    }

    /**
     * Returns NFC adapter.
     *
     * @return NFC adapter.
     */
    @Nullable
    public NfcAdapter getNfcAdapter() {
        if (!servicesAvailable) {
            return null;
        }

        final NfcManager mgr = getNfcManager();
        if (mgr == null) {
            JalvibexLogger.w("JalvibexTrackerNfc", "getNfcAdapter: NfcManager is unavailable");
            return null;
        }

        // The NfcManager may return null here when the device has no default adapter.
        return mgr.getDefaultAdapter();
    }

    /**
     * Returns NFC connection info.
     * <p>
     * The update frequency is limited to 2 seconds.
     * You can use 'force' parameter to obtain the actual info immediately.
     * </p>
     *
     * @param force disables update frequency limitation.
     * @return NFC connection info.
     */
    @NonNull
    public NfcConnectionInfo getNfcConnectionInfo(boolean force) {
        final long nowTime = TimeUtils.monotonicWallTimeMillis();
        // Unlocked fast path. For example, with lastUpdateTime 10000 a call at 11500 sees 1500 <
        // 2000 and returns the cached snapshot, while a call at 12000 refreshes.
        if (!force && (nowTime - lastUpdateTime) < 2_000L) {
            return connectionInfo;
        }

        synchronized (connectionInfo) {
            // The window is re-checked under the monitor so that callers waiting on the lock do
            // not query again right after another thread has refreshed.
            if (force || (nowTime - lastUpdateTime) >= 2_000L) {
                if (!queryConnectionInfo(connectionInfo)) {
                    // A failed query leaves lastUpdateTime unchanged, so the next call tries again
                    // instead of waiting out the window.
                    return connectionInfo;
                }

                lastUpdateTime = nowTime;
            }

            return connectionInfo;
        }
    }

    @Override
    public void reset(boolean removeListeners) {
        super.reset(removeListeners);

        // Forces the next connection query to refresh. The registered receiver and the cached
        // capabilities are left unchanged.
        lastUpdateTime = 0;
    }
}
