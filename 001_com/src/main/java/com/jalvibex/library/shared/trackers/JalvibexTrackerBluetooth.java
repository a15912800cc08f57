/*
 * Keeps one process-wide Bluetooth tracker that watches adapter on/off broadcasts and discovery
 * start/finish broadcasts, and passes each change on to registered listeners. The constructor runs
 * once through getInstance. It checks the Bluetooth feature, reads the initial enabled flag and
 * registers one BroadcastReceiver for state changes. If the scan permission is held, the same
 * receiver is also registered for discovery actions; otherwise a pending flag is set and the
 * registration is retried whenever an activity resumes. Adapter capabilities are read once and
 * kept, while connection info is re-read at most every two seconds unless the caller forces it or
 * a state change marks it stale. The BluetoothManager is created lazily under a shared lock and
 * reused by every query.
 */
package com.jalvibex.library.shared.trackers;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.ArrayMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.util.PermissionUtils;
import com.jalvibex.library.shared.util.TimeUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public final class JalvibexTrackerBluetooth extends JalvibexTrackerBase<JalvibexTrackerBluetooth.BluetoothListener> {
    private final static String TAG = "JalvibexTrackerBluetooth";

    /**
     * Window during which getBluetoothConnectionInfo returns the cached connection info without
     * asking the adapter again; with the last query at 10000 ms, a call at 11999 ms reuses it and
     * one at 12000 ms re-queries.
     */
    private final static long CONNECTION_INFO_UPDATE_INTERVAL_MS = 2000;

    /**
     * Maps adapter state integers to labelled values; Unavailable (-2) and Unknown (-1) carry
     * codes that are not among the adapter's STATE_ constants.
     */
    public enum BluetoothState {
        Unavailable("unavailable", -2),
        Unknown("unknown", -1),
        Off("off", BluetoothAdapter.STATE_OFF),
        TurningOn("turning_on", BluetoothAdapter.STATE_TURNING_ON),
        On("on", BluetoothAdapter.STATE_ON),
        TurningOff("turning_off", BluetoothAdapter.STATE_TURNING_OFF);

        private final String label;
        private final int intValue;

        BluetoothState(String label, int intValue) {
            this.label = label;
            this.intValue = intValue;
        }

        @Nullable
        public static BluetoothState fromIntValue(int value, @Nullable BluetoothState defaultValue) {
            for (BluetoothState state : values()) {
                if (state.intValue == value) {
                    return state;
                }
            }
            return defaultValue;
        }

        @Override
        @NonNull
        public String toString() {
            // The label, not the constant name, is what the connection-info map holds, so
            // TurningOn is written as turning_on.
            return label;
        }

        public int getValue() {
            return intValue;
        }
    }

    /**
     * Both callbacks default to no-ops so a listener implements only the events it needs; the
     * tracker calls them only when the tracked value actually changes.
     */
    public interface BluetoothListener {
        default void onBluetoothStateChanged(@NonNull BluetoothState newState) {
            // no-op
        }

        default void onBluetoothDiscoveryStateChanged(boolean isActive) {
            // no-op
        }
    }

    /**
     * Optional adapter capability flags; a flag stays null when the API level is too low, its call
     * threw, or there was no adapter, and toMap leaves such keys out.
     */
    public static final class BluetoothCapabilities {
        /**
         * Set when query finishes, including when the adapter is null, so a device without an
         * adapter is not queried again.
         */
        private boolean queried;

        private Boolean isMultipleAdvertisementSupported;
        private Boolean isOffloadedFilteringSupported;
        private Boolean isOffloadedScanBatchingSupported;
        private Boolean isLe2MPhySupported;
        private Boolean isLeExtendedAdvertisingSupported;
        private Boolean isLeCodedPhySupported;
        private Boolean isLePeriodicAdvertisingSupported;

        boolean isQueried() {
            return queried;
        }

        /**
         * Each group of adapter calls sits in its own try block, so a throw in one group leaves
         * only that group's flags null and later groups still run. getBluetoothCapabilities calls
         * this while holding the capabilities monitor, which keeps the one-time query from running
         * twice.
         */
        void query(BluetoothManager bluetoothManager) {
            if (queried) {
                return;
            }

            final BluetoothAdapter adapter = bluetoothManager.getAdapter();

            if (adapter == null) {
                queried = true;
                return;
            }

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    isMultipleAdvertisementSupported = adapter.isMultipleAdvertisementSupported();
                }
            } catch (Throwable t) {
                JalvibexLogger.e(TAG, "Failed to obtain Bluetooth multiple advertisement support", t);
            }

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    isOffloadedFilteringSupported = adapter.isOffloadedFilteringSupported();
                    isOffloadedScanBatchingSupported = adapter.isOffloadedScanBatchingSupported();
                }
            } catch (Throwable t) {
                JalvibexLogger.e(TAG, "Failed to obtain Bluetooth offloaded filtering/scan batching support", t);
            }

            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    isLe2MPhySupported = adapter.isLe2MPhySupported();
                    isLeExtendedAdvertisingSupported = adapter.isLeExtendedAdvertisingSupported();
                    isLeCodedPhySupported = adapter.isLeCodedPhySupported();
                }
            } catch (Throwable t) {
                JalvibexLogger.e(TAG, "Failed to obtain Bluetooth LE 2M/Extended/Coded PHY support", t);
            }

            // Read apart from the other API 26 calls so that a throw here does not discard the
            // three PHY flags already set.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    isLePeriodicAdvertisingSupported = adapter.isLePeriodicAdvertisingSupported();
                }
            } catch (Throwable t) {
                JalvibexLogger.e(TAG, "Failed to obtain Bluetooth LE periodic advertising support", t);
            }

            queried = true;
        }

        @Nullable
        public Boolean getIsMultipleAdvertisementSupported() {
            return isMultipleAdvertisementSupported;
        }

        @Nullable
        public Boolean getIsOffloadedFilteringSupported() {
            return isOffloadedFilteringSupported;
        }

        @Nullable
        public Boolean getIsOffloadedScanBatchingSupported() {
            return isOffloadedScanBatchingSupported;
        }

        @Nullable
        public Boolean getIsLe2MPhySupported() {
            return isLe2MPhySupported;
        }

        @Nullable
        public Boolean getIsLeExtendedAdvertisingSupported() {
            return isLeExtendedAdvertisingSupported;
        }

        @Nullable
        public Boolean getIsLeCodedPhySupported() {
            return isLeCodedPhySupported;
        }

        @Nullable
        public Boolean getIsLePeriodicAdvertisingSupported() {
            return isLePeriodicAdvertisingSupported;
        }

        @NonNull
        public Map<String, Object> toMap(boolean optimizedMap) {
            final Map<String, Object> map;
            if (optimizedMap) {
                map = new ArrayMap<>();
            } else {
                map = new HashMap<>(7);
            }

            if (isMultipleAdvertisementSupported != null) {
                map.put("is_multiple_advertisement_supported", isMultipleAdvertisementSupported);
            }

            if (isOffloadedFilteringSupported != null) {
                map.put("is_offloaded_filtering_supported", isOffloadedFilteringSupported);
            }

            if (isOffloadedScanBatchingSupported != null) {
                map.put("is_offloaded_scan_batching_supported", isOffloadedScanBatchingSupported);
            }

            if (isLe2MPhySupported != null) {
                map.put("is_le_2m_phy_supported", isLe2MPhySupported);
            }

            if (isLeExtendedAdvertisingSupported != null) {
                map.put("is_le_extended_advertising_supported", isLeExtendedAdvertisingSupported);
            }

            if (isLeCodedPhySupported != null) {
                map.put("is_le_coded_phy_supported", isLeCodedPhySupported);
            }

            if (isLePeriodicAdvertisingSupported != null) {
                map.put("is_le_periodic_advertising_supported", isLePeriodicAdvertisingSupported);
            }
            return map;
        }
    }

    /**
     * Adapter enabled flag and state, refreshed in place by query; the tracker hands out its
     * single instance, so a holder sees the values change whenever it is refreshed.
     */
    public static final class BluetoothConnectionInfo {
        private boolean enabled;
        private BluetoothState state = BluetoothState.Unknown;

        /**
         * A null adapter returns without touching the fields, so earlier values, or the defaults
         * false and Unknown, remain. A throwing isEnabled keeps the previous enabled value, while
         * a throwing getState resets state to Unknown.
         */
        void query(BluetoothManager bluetoothManager) {
            final BluetoothAdapter adapter = bluetoothManager.getAdapter();

            if (adapter == null) {
                return;
            }

            try {
                enabled = adapter.isEnabled();
            } catch (Throwable t) {
                JalvibexLogger.e(TAG, "Failed to obtain Bluetooth enabled state", t);
            }

            try {
                state = BluetoothState.fromIntValue(adapter.getState(), BluetoothState.Unknown);
            } catch (Throwable t) {
                JalvibexLogger.e(TAG, "Failed to obtain Bluetooth state", t);
                state = BluetoothState.Unknown;
            }
        }

        public boolean isBluetoothEnabled() {
            return enabled;
        }

        @NonNull
        public BluetoothState getState() {
            return state;
        }

        @NonNull
        public Map<String, Object> toMap(boolean optimizedMap) {
            final Map<String, Object> map;
            if (optimizedMap) {
                map = new ArrayMap<>(2);
            } else {
                map = new HashMap<>(2);
            }

            map.put("bluetooth_enabled", enabled);
            map.put("state", state.toString());

            return map;
        }
    }

    /**
     * Result of checkFeature for Bluetooth; when false, registration returns early and manager,
     * adapter and capability lookups give null.
     */
    private final boolean featureAvailable;

    /**
     * Volatile so the double-checked read in getInstance sees a fully constructed tracker.
     */
    private static volatile JalvibexTrackerBluetooth instance;

    /**
     * Guards lazy creation of bluetoothManager and the shared receiver's creation and
     * registration.
     */
    private final Object lock = new Object();
    /**
     * Seeded from the adapter at registration, then overwritten by each state broadcast: true only
     * for On and TurningOn.
     */
    private volatile boolean enabled = false;
    private volatile boolean discovering = false;
    private volatile BluetoothState bluetoothState = BluetoothState.Unknown;
    /**
     * True while discovery registration is still owed because the permission was missing, the
     * context was null or registerReceiver threw; the resume hook retries only while it is set.
     */
    private volatile boolean permissionPending = false;
    /**
     * Makes later registerDiscoveryCallbacks calls return early once the discovery filter has been
     * registered.
     */
    private volatile boolean discoveryReceiverRegistered = false;
    private volatile BluetoothManager bluetoothManager;
    private BroadcastReceiver stateReceiver;
    private final BluetoothCapabilities capabilities = new BluetoothCapabilities();
    private final BluetoothConnectionInfo connectionInfo = new BluetoothConnectionInfo();
    /**
     * Time of the last successful connection-info query; 0 marks the cache stale so the next read
     * re-queries.
     */
    private volatile long lastUpdateTimeMillis = 0;

    /**
     * The unsynchronized first check avoids the class lock after creation; the second check inside
     * it keeps two racing threads from each building a tracker.
     */
    public static JalvibexTrackerBluetooth getInstance() {
        if (instance == null) {
            synchronized (JalvibexTrackerBluetooth.class) {
                if (instance == null) {
                    instance = new JalvibexTrackerBluetooth();
                }
            }
        }
        return instance;
    }

    /**
     * Order matters: featureAvailable must be set before registerStateCallbacks, which returns
     * early when it is false. The activity listener gives a deferred discovery registration a
     * chance to finish on a later resume.
     */
    private JalvibexTrackerBluetooth() {
        super();
        featureAvailable = checkFeature(PackageManager.FEATURE_BLUETOOTH);
        registerStateCallbacks();
        JalvibexTrackerActivity.getInstance().addListener(
                (JalvibexTrackerActivity.ActivityEventRunnable) this::onActivityEvent);
        initialized = true;
    }

    private void onActivityEvent(JalvibexTrackerActivity.EventType eventType,
                                 Activity activity,
                                 Bundle savedInstanceState) {
        if (eventType == JalvibexTrackerActivity.EventType.RESUMED) {
            registerDiscoveryCallbacksIfPermitted();
        }
    }

    /**
     * Runs on every resume but registers only when an earlier attempt was deferred and the
     * permission has since been granted; a successful registration clears permissionPending, so
     * later resumes do nothing.
     */
    private void registerDiscoveryCallbacksIfPermitted() {
        if (permissionPending && hasBluetoothPermission()) {
            JalvibexLogger.d(TAG, "Permission granted, registering Bluetooth discovery callbacks");
            registerDiscoveryCallbacks();
        }
    }

    /**
     * Lazy creation with double-checked locking on lock. A null context or a throwing
     * getSystemService leaves the field null, so the next call tries again rather than caching the
     * failure.
     */
    private BluetoothManager obtainBluetoothManager() {
        if (!featureAvailable) {
            return null;
        }

        if (bluetoothManager != null) {
            return bluetoothManager;
        }

        synchronized (lock) {
            if (bluetoothManager == null) {
                final Context context = getContext();
                if (context == null) {
                    JalvibexLogger.w(TAG, "getBluetoothManager: context is null");
                    return null;
                }

                try {
                    bluetoothManager = (BluetoothManager) context.getApplicationContext()
                            .getSystemService(Context.BLUETOOTH_SERVICE);
                } catch (Throwable t) {
                    JalvibexLogger.e(TAG, "Failed to obtain BluetoothManager", t);
                }
            }
            return bluetoothManager;
        }
    }

    /**
     * The permission checked depends on API level: BLUETOOTH_SCAN from API 31 (S), the legacy
     * BLUETOOTH permission before it. A null context counts as not granted.
     */
    private boolean hasBluetoothPermission() {
        final Context context = getContext();
        if (context == null) {
            return false;
        }

        final String permission;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permission = Manifest.permission.BLUETOOTH_SCAN;
        } else {
            permission = Manifest.permission.BLUETOOTH;
        }

        return PermissionUtils.isPermissionGranted(context, permission);
    }

    /**
     * Returns false when no manager is available or the query throws; getBluetoothConnectionInfo
     * then keeps its old timestamp, so the next call retries.
     */
    private boolean queryConnectionInfo(BluetoothConnectionInfo outInfo) {
        final BluetoothManager manager = obtainBluetoothManager();
        if (manager == null) {
            JalvibexLogger.w(TAG, "queryBluetoothConnectionInternal: BluetoothManager is unavailable");
            return false;
        }

        try {
            outInfo.query(manager);
            return true;
        } catch (Throwable t) {
            JalvibexLogger.e(TAG, "Failed to query Bluetooth connection info", t);
            return false;
        }
    }

    /**
     * Registers for Bluetooth manager state callbacks.
     */
    private void registerStateCallbacks() {
        if (!featureAvailable) {
            return;
        }

        final Context context = getContext();
        if (context == null) {
            JalvibexLogger.w(TAG, "registerBluetoothCallbacks: context is null");
            return;
        }

        // Seeds enabled before any broadcast arrives; each later state broadcast overwrites it.
        try {
            final BluetoothManager manager = obtainBluetoothManager();
            if (manager != null) {
                final BluetoothAdapter adapter = manager.getAdapter();
                if (adapter != null) {
                    enabled = adapter.isEnabled();
                }
            }
        } catch (Throwable t) {
            JalvibexLogger.e(TAG, "Failed to obtain initial Bluetooth enabled state", t);
        }

        // The receiver is created once and shared with the discovery registration, so one
        // onReceive handles both filters. Passing workHandler makes onReceive run on that
        // handler's thread instead of the main thread.
        try {
            synchronized (lock) {
                if (stateReceiver == null) {
                    stateReceiver = new BluetoothEventReceiver(this);
                }

                final IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
                // On API 33 and above the overload taking an export flag is used and the receiver
                // is marked not exported; older levels lack that overload.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(stateReceiver, filter, null, workHandler, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(stateReceiver, filter, null, workHandler);
                }
            }
        } catch (Throwable t) {
            JalvibexLogger.e(TAG, "Failed to register Bluetooth state receiver", t);
        }

        // Discovery registration is tried right away; without the permission it only sets
        // permissionPending for the resume hook.
        registerDiscoveryCallbacks();
    }

    private void registerDiscoveryCallbacks() {
        if (!featureAvailable) {
            return;
        }

        // Checked before discoveryReceiverRegistered, so a missing permission always leaves the
        // registration marked pending.
        if (!hasBluetoothPermission()) {
            permissionPending = true;
            return;
        }

        if (discoveryReceiverRegistered) {
            return;
        }

        final Context context = getContext();
        if (context == null) {
            JalvibexLogger.w(TAG, "registerBluetoothDiscoveryCallbacks: context is null");
            permissionPending = true;
            return;
        }

        try {
            synchronized (lock) {
                if (stateReceiver == null) {
                    stateReceiver = new BluetoothEventReceiver(this);
                }

                final IntentFilter filter = new IntentFilter();
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
                filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    context.registerReceiver(stateReceiver, filter, null,
                            workHandler, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    context.registerReceiver(stateReceiver, filter, null, workHandler);
                }
            }

            // Reached only when registerReceiver did not throw; a throw leaves
            // discoveryReceiverRegistered false and marks the attempt pending for the next resume.
            discoveryReceiverRegistered = true;
            permissionPending = false;
        } catch (Throwable t) {
            JalvibexLogger.e(TAG, "Failed to register Bluetooth discovery receiver", t);
            permissionPending = true;
        }
    }

    /**
     * Holds the tracker weakly so the registered receiver does not by itself keep the tracker
     * reachable; once the reference is cleared, broadcasts are ignored.
     */
    private static final class BluetoothEventReceiver extends BroadcastReceiver {
        private final WeakReference trackerRef;

        BluetoothEventReceiver(JalvibexTrackerBluetooth tracker) {
            trackerRef = new WeakReference<>(tracker);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }

            // The cast is needed because trackerRef is declared without a type argument.
            final JalvibexTrackerBluetooth trackerBluetooth = (JalvibexTrackerBluetooth) trackerRef.get();
            if (trackerBluetooth == null) {
                return;
            }

            switch (action) {
                case BluetoothAdapter.ACTION_STATE_CHANGED:
                    // A missing EXTRA_STATE falls back to STATE_OFF, and a code with no matching
                    // constant also maps to Off.
                    trackerBluetooth.onStateChanged(BluetoothState.fromIntValue(
                            intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF),
                            BluetoothState.Off));
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                    trackerBluetooth.onDiscoveryStateChanged(true);
                    break;
                case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                    trackerBluetooth.onDiscoveryStateChanged(false);
                    break;
            }
        }
    }

    /**
     * Repeats of the current state are dropped. Only broadcasts from the receiver call this, so
     * listeners are notified on the workHandler thread, plain listeners first, then bound ones.
     */
    private void onStateChanged(BluetoothState newState) {
        if (bluetoothState == newState) {
            return;
        }

        enabled = newState == BluetoothState.On || newState == BluetoothState.TurningOn;
        bluetoothState = newState;
        synchronized (connectionInfo) {
            // Zeroed under the same monitor as the refresh in getBluetoothConnectionInfo, so the
            // reset cannot land between a query and its timestamp write, which would mark
            // pre-change data as fresh.
            lastUpdateTimeMillis = 0;
        }

        if (!hasListeners() && !hasBoundListeners()) {
            return;
        }

        for (BluetoothListener listener : getListeners()) {
            listener.onBluetoothStateChanged(newState);
        }

        for (BluetoothListener listener : getBoundListeners()) {
            listener.onBluetoothStateChanged(newState);
        }
    }

    /**
     * Only a change of the discovering flag is forwarded, so a repeated start or finish broadcast
     * is dropped.
     */
    private void onDiscoveryStateChanged(boolean isActive) {
        if (discovering == isActive) {
            return;
        }

        discovering = isActive;

        if (!hasListeners() && !hasBoundListeners()) {
            return;
        }

        for (BluetoothListener listener : getListeners()) {
            listener.onBluetoothDiscoveryStateChanged(isActive);
        }

        for (BluetoothListener listener : getBoundListeners()) {
            listener.onBluetoothDiscoveryStateChanged(isActive);
        }
    }

    public boolean bluetoothServicesAvailable() {
        return featureAvailable;
    }

    /**
     * Capabilities are read on the first call that finds a manager and reused afterwards;
     * synchronizing on the capabilities object keeps concurrent first calls from querying twice.
     * Returns null only when no manager can be obtained.
     */
    @Nullable
    public BluetoothCapabilities getBluetoothCapabilities() {
        final BluetoothManager manager = obtainBluetoothManager();
        if (manager == null) {
            JalvibexLogger.w(TAG, "getBluetoothCapabilities: BluetoothManager is unavailable");
            return null;
        }

        synchronized (capabilities) {
            if (!capabilities.isQueried()) {
                capabilities.query(manager);
            }
            return capabilities;
        }
    }

    @Nullable
    public BluetoothAdapter getBluetoothAdapter() {
        if (!featureAvailable) {
            return null;
        }

        final BluetoothManager manager = obtainBluetoothManager();
        if (manager == null) {
            JalvibexLogger.w(TAG, "getBluetoothAdapter: BluetoothManager is unavailable");
            return null;
        }

        return manager.getAdapter();
    }

    @NonNull
    public BluetoothConnectionInfo getBluetoothConnectionInfo(boolean forceUpdate) {
        final long now = TimeUtils.monotonicWallTimeMillis();

        if (!forceUpdate && (now - lastUpdateTimeMillis < CONNECTION_INFO_UPDATE_INTERVAL_MS)) {
            return connectionInfo;
        }

        synchronized (connectionInfo) {
            if (forceUpdate || (now - lastUpdateTimeMillis >= CONNECTION_INFO_UPDATE_INTERVAL_MS)) {
                if (!queryConnectionInfo(connectionInfo)) {
                    return connectionInfo;
                }

                lastUpdateTimeMillis = now;
            }

            return connectionInfo;
        }
    }

    @Override
    public void reset(boolean resetListeners) {
        super.reset(resetListeners);
        lastUpdateTimeMillis = 0;
        discoveryReceiverRegistered = false;
    }
}
