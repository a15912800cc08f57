/*
 * Keeps one process-wide snapshot of the device's Wi‑Fi adapter capabilities and current
 * connection, and reports changes to registered WifiListener instances. Data arrives by three
 * routes: network capabilities from JalvibexTrackerConnectivity (through onCapabilitiesChanged),
 * WifiInfo carried by Wi‑Fi broadcasts (through onWifiInfoChanged), and direct WifiManager queries
 * that getWifiConnectionInfo makes when the snapshot is older than two seconds or a refresh is
 * forced. Each route writes into the same connectionInfo object under that object's monitor and
 * stamps lastUpdateMillis. notifyConnectionChanged then compares the snapshot with
 * lastNotifiedInfo and dispatches only when they differ. Without ACCESS_WIFI_STATE, the enabled
 * state is inferred from whether a Wi‑Fi network exists, and each activity resume checks the
 * permission again.
 */
package com.jalvibex.library.shared.trackers;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.TransportInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.ArrayMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.JalvibexContextProvider;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.util.PermissionUtils;
import com.jalvibex.library.shared.util.TimeUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * Singleton tracker that exposes low-level Wi‑Fi state via {@link WifiManager}, with extended metadata
 * when running on API 30+ and current security/Passpoint info on API 33+.
 *
 * <p>Responsibilities:</p>
 * <ul>
 *   <li>{@link #getWifiCapabilities()} — adapter capabilities: scan availability, 5 GHz support, 6 GHz (API 30+), 2.4 GHz (API 31+), P2P and WPA3 (API 29+).</li>
 *   <li>{@link #getWifiConnectionInfo(boolean)} — current connection details such as SSID, BSSID, RSSI, link speed (Mbps), frequency (MHz), MAC and IP. On API ≥ 30, results include the negotiated Wi‑Fi standard and max supported TX/RX link speeds; on API ≥ 33, the current security type and Passpoint FQDN/provider.</li>
 *   <li>{@link #reset(boolean)} — clears cached snapshot timestamp and notification state.</li>
 * </ul>
 *
 * <h3>Change notifications</h3>
 * Listeners implement {@link JalvibexTrackerWifi.WifiListener} for high-level state changes. The tracker itself
 * listens to {@link JalvibexTrackerConnectivity} and to Wi‑Fi state broadcasts.
 *
 * <h3>Threading & lifecycle</h3>
 * The broadcast receiver is registered on the shared {@code workHandler}. The instance is created on first access.
 */
@SuppressLint("MissingPermission")
@SuppressWarnings({"deprecation", "WeakerAccess"})
public final class JalvibexTrackerWifi extends JalvibexTrackerBase<JalvibexTrackerWifi.WifiListener> {
    /**
     * Callback for changes in Wi‑Fi state and connection info.
     */
    public interface WifiListener {
        /**
         * Called when the Wi‑Fi radio enable state changes.
         * @param isEnabled {@code true} if Wi‑Fi is enabled; {@code false} if disabled.
         */
        default void onWifiEnabledChanged(boolean isEnabled) { }

        /**
         * Called when new Wi‑Fi connection details are available (merged from active networks / WifiInfo).
         * @param connectionInfo The current Wi‑Fi connection snapshot (never {@code null}).
         */
        default void onWifiConnectionChanged(@NonNull JalvibexTrackerWifi.WifiConnectionInfo connectionInfo) { }
    }

    private static final String TAG = "JalvibexTrackerWifi";
    // Minimum age of the snapshot before a non-forced read queries again. Example: last update at
    // 10,000 ms; a call at 11,500 ms gets the cached object (1,500 < 2,000), and a call at 12,000
    // ms queries again.
    private static final long CONNECTION_REFRESH_MIN_INTERVAL_MS = 2000L;

    // Monitor for the lazy creation of wifiManager and stateReceiver only; connectionInfo,
    // capabilities and lastNotifiedInfo each use their own monitor instead.
    private final Object lock = new Object();
    // Result of the FEATURE_WIFI check made in the constructor. When false, getWifiManager returns
    // null and neither the connectivity listener nor the broadcast receiver is registered.
    private final boolean wifiSupported;
    // Filled from WifiManager once, the first time a manager is available; both the one-time fill
    // and the reads happen while synchronized on this object.
    private final WifiCapabilities capabilities = new WifiCapabilities();
    // The single live snapshot that every update path changes in place and that
    // getWifiConnectionInfo returns. Callers hold this same object, so its fields can change after
    // they receive it.
    private final WifiConnectionInfo connectionInfo = new WifiConnectionInfo();
    // Value copy of connectionInfo taken at the last dispatch, used to detect changes; its monitor
    // also guards the update of hasNotified.
    private final WifiConnectionInfo lastNotifiedInfo = new WifiConnectionInfo();
    // True when ACCESS_WIFI_STATE was missing at registration or the first manager query failed.
    // refreshWifiState clears it once the permission is present; until then the enabled state is
    // inferred from available Wi‑Fi networks.
    private volatile boolean awaitingPermission = false;

    // Monotonic time of the last snapshot update. Zero makes the next non-forced
    // getWifiConnectionInfo query again; notifyWifiEnabled and reset rely on this.
    private volatile long lastUpdateMillis = 0L;
    // Created at most once under lock and registered with workHandler as its scheduler.
    private BroadcastReceiver stateReceiver;
    // Looked up lazily and cached; volatile so the unlocked fast path in getWifiManager sees a
    // fully published reference.
    private volatile WifiManager wifiManager;
    // False until notifyConnectionChanged has recorded its first baseline; reset clears it so the
    // next check counts as a first report again.
    private volatile boolean hasNotified = false;

    // Security types whose integer codes come from the static fields declared near the end of the
    // outer class; fromInt maps the value of WifiInfo.getCurrentSecurityType onto a constant.
    public enum WifiSecurityType {
        UNKNOWN(_securityUnknown),
        OPEN(_securityOpen),
        WEP(_securityWep),
        PSK(_securityPsk),
        EAP(_securityEap),
        SAE(_securitySae),
        OWE(_securityOwe),
        OSEN(_securityOsen),
        WAPI_PSK(_securityWapiPsk),
        WAPI_CERT(_securityWapiCert),
        EAP_WPA3_ENTERPRISE(_securityEapWpa3Enterprise),
        EAP_WPA3_ENTERPRISE_192_BIT(_securityEapWpa3Enterprise192Bit),
        PASSPOINT_R1_R2(_securityPasspointR1R2),
        PASSPOINT_R3(_securityPasspointR3),
        DPP(_securityDpp);

        /**
         * Code compared by fromInt; it is read from a static field of the outer class when the
         * constant is created.
         */
        private final int code;

        WifiSecurityType(int value) {
            code = value;
        }

        public int getValue() {
            return code;
        }

        /**
         * Lower-case constant name, e.g. EAP_WPA3_ENTERPRISE becomes "eap_wpa3_enterprise", which
         * is the string written to the connection map. Locale.ROOT keeps the output the same
         * whatever the device locale.
         */
        @NonNull
        public String toString() {
            return name().toLowerCase(Locale.ROOT);
        }

        @NonNull
        public static WifiSecurityType fromInt(int value) {
            // Linear scan that returns the first constant whose code equals value; a code with no
            // matching constant falls back to UNKNOWN instead of throwing.
            for (WifiSecurityType t : WifiSecurityType.values()) {
                if (t.getValue() == value) {
                    return t;
                }
            }

            return UNKNOWN;
        }
    }

    // Wi‑Fi standards keyed by codes from static fields. The codes in use are 0, 1 and 4 to 8, so
    // fromInt maps 2 or 3 to UNKNOWN.
    public enum WifiStandardType {
        UNKNOWN(_standardUnknown),
        LEGACY(_standardLegacy),
        WIFI_11N(_standardWifi11n),
        WIFI_11AC(_standardWifi11ac),
        WIFI_11AX(_standardWifi11ax),
        WIFI_11AD(_standardWifi11ad),
        WIFI_11BE(_standardWifi11be);

        private final int code;

        WifiStandardType(int value) {
            code = value;
        }

        public int getValue() {
            return code;
        }

        @NonNull
        public String toString() {
            // Same lower-case mapping as the security type, e.g. WIFI_11AX becomes "wifi_11ax".
            return name().toLowerCase(Locale.ROOT);
        }

        @NonNull
        public static WifiStandardType fromInt(int value) {
            // Example: 6 returns WIFI_11AX, and 3 matches no code, so the loop ends and UNKNOWN is
            // returned.
            for (WifiStandardType t : WifiStandardType.values()) {
                if (t.getValue() == value) {
                    return t;
                }
            }

            return UNKNOWN;
        }
    }

    /**
     * Summary of Wi‑Fi adapter capabilities exposed by {@link WifiManager}.
     * <p>Flags are populated based on API level and runtime permissions.</p>
     * <ul>
     *   <li>API 30+: adds {@code is6GhzBandSupported}.</li>
     *   <li>API 31+: adds {@code is24GhzBandSupported}.</li>
     *   <li>Without the ACCESS_WIFI_STATE permission, the 5 GHz check is skipped below API 30, and scan
     *       availability, P2P and WPA3 checks are skipped.</li>
     * </ul>
     */
    public static final class WifiCapabilities {
        /**
         * Guards populateFrom so the manager is asked only once. It is set even when some queries
         * fail or are skipped, so those flags stay null for the life of the instance.
         */
        private boolean initialized = false;
        /**
         * Each flag is a boxed Boolean, so null means "not queried or query failed" as distinct
         * from false; toMap leaves out null flags.
         */
        private Boolean scanAlwaysAvailable;
        private Boolean is24GhzSupported;
        private Boolean is5GhzSupported;
        private Boolean is6GhzSupported;
        private Boolean p2pSupported;
        private Boolean wpa3SaeSupported;
        private Boolean wpa3SuiteBSupported;

        /**
         * Callers read this while holding the capabilities monitor, so a concurrent first fill is
         * not repeated.
         */
        boolean isInitialized() {
            return initialized;
        }

        /**
         * Each query has its own try block, so a call that throws leaves only its own field null.
         * The SDK_INT checks keep methods the running platform lacks from being called.
         */
        void populateFrom(WifiManager wm) {
            if (initialized) {
                return;
            }

            // On API 30+ the 5 GHz query runs without the permission; below API 30 it runs only
            // when ACCESS_WIFI_STATE is granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R || hasWifiStatePermission()) {
                try {
                    is5GhzSupported = wm.is5GHzBandSupported();
                } catch (Throwable e) {
                    JalvibexLogger.e(TAG, "Failed to obtain 5 GHz support state", e);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    is6GhzSupported = wm.is6GHzBandSupported();
                } catch (Throwable e) {
                    JalvibexLogger.e(TAG, "Failed to obtain 6 GHz support state", e);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    is24GhzSupported = wm.is24GHzBandSupported();
                } catch (Throwable e) {
                    JalvibexLogger.e(TAG, "Failed to obtain 2.4 GHz support state", e);
                }
            }

            // Scan availability, P2P and both WPA3 flags are queried only with the permission;
            // without it all four stay null.
            if (hasWifiStatePermission()) {
                try {
                    scanAlwaysAvailable = wm.isScanAlwaysAvailable();
                } catch (Throwable e) {
                    JalvibexLogger.e(TAG, "Failed to obtain Wi‑Fi scanAlwaysAvailable state", e);
                }

                try {
                    p2pSupported = wm.isP2pSupported();
                } catch (Throwable e) {
                    JalvibexLogger.e(TAG, "Failed to obtain Wi‑Fi P2P support state", e);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    try {
                        // Both WPA3 queries share one try. If the SAE call throws, Suite‑B is
                        // never queried and both stay null; if only Suite‑B throws, SAE keeps its
                        // value.
                        wpa3SaeSupported = wm.isWpa3SaeSupported();
                        wpa3SuiteBSupported = wm.isWpa3SuiteBSupported();
                    } catch (Throwable e) {
                        JalvibexLogger.e(TAG, "Failed to obtain WPA3 support state", e);
                    }
                }
            }

            // Marked done even when the permission was missing, so a permission granted later does
            // not fill the skipped fields of this instance.
            initialized = true;
        }

        /**
         * Whether scanning is possible even when Wi‑Fi is disabled. May be {@code null} if unknown/unavailable.
         */
        @Nullable
        public Boolean getIsScanAlwaysAvailable() {
            return scanAlwaysAvailable;
        }

        /**
         * Indicates 2.4 GHz band support (API 31+). {@code null} if unknown.
         */
        @Nullable
        public Boolean getIs24GhzBandSupported() {
            return is24GhzSupported;
        }

        /**
         * Indicates 5 GHz band support. {@code null} if unknown.
         */
        @Nullable
        public Boolean getIs5GhzBandSupported() {
            return is5GhzSupported;
        }

        /**
         * Indicates 6 GHz band support (API 30+). {@code null} if unknown.
         */
        @Nullable
        public Boolean getIs6GhzBandSupported() {
            return is6GhzSupported;
        }

        /**
         * Indicates Wi‑Fi Peer‑to‑Peer support. {@code null} if unknown.
         */
        @Nullable
        public Boolean getIsP2pSupported() {
            return p2pSupported;
        }

        /**
         * Indicates WPA3‑SAE support (API 29+). {@code null} if unknown.
         */
        @Nullable
        public Boolean getIsWpa3SaeSupported() {
            return wpa3SaeSupported;
        }

        /**
         * Indicates WPA3 Enterprise Suite‑B (192‑bit) support (API 29+). {@code null} if unknown.
         */
        @Nullable
        public Boolean getIsWpa3SuiteBSupported() {
            return wpa3SuiteBSupported;
        }

        /**
         * Writes only non-null flags into the caller's map, so a missing key means unknown;
         * existing keys with the same names are overwritten.
         */
        public void toMap(Map<String, Object> map) {
            if (scanAlwaysAvailable != null) {
                map.put("scan_always_available", scanAlwaysAvailable);
            }

            if (is24GhzSupported != null) {
                map.put("is_24ghz_band_supported", is24GhzSupported);
            }

            if (is5GhzSupported != null) {
                map.put("is_5ghz_band_supported", is5GhzSupported);
            }

            if (is6GhzSupported != null) {
                map.put("is_6ghz_band_supported", is6GhzSupported);
            }

            if (p2pSupported != null) {
                map.put("is_p2p_supported", p2pSupported);
            }

            if (wpa3SaeSupported != null) {
                map.put("is_wpa3_sae_supported", wpa3SaeSupported);
            }

            if (wpa3SuiteBSupported != null) {
                map.put("is_wpa3_suite_b_supported", wpa3SuiteBSupported);
            }
        }

        @NonNull
        public Map<String, Object> toMap(boolean optimizedMap) {
            // ArrayMap is the compact Android map meant for small sizes. The capacity of 6 is only
            // a sizing hint, since up to seven keys can be written.
            Map<String, Object> map = optimizedMap ? new ArrayMap<>(6) : new HashMap<>(6);
            toMap(map);
            return map;
        }
    }

    /**
     * Snapshot of the current Wi‑Fi connection derived from {@link WifiInfo} and, when available,
     * {@link android.net.NetworkCapabilities}.
     * <p>Version gates:</p>
     * <ul>
     *   <li>API 30+: {@code getWifiStandard}, {@code getMaxSupportedRx/TxLinkSpeedMbps}.</li>
     *   <li>API 33+: {@code getCurrentSecurityType}, Passpoint FQDN/provider.</li>
     * </ul>
     */
    public static final class WifiConnectionInfo {
        /**
         * Kept as plain fields and written piecemeal by several readers. A field keeps its
         * previous value until a read covering it succeeds, and no method clears the whole
         * snapshot.
         */
        private boolean wifiEnabled;
        /**
         * Boxed so null can mean "never read"; toMap leaves out null entries.
         */
        private Integer networkId;
        private String ssid;
        private String bssid;
        private Integer rssi;
        /**
         * Level from WifiManager.calculateSignalLevel with 5 levels, so 0 to 4; it stays null
         * until a valid RSSI or a capabilities reading supplies one.
         */
        private Integer signalStrength;
        private Integer linkSpeedMbps;
        private Integer frequencyMhz;
        private String macAddress;
        private String ipAddress;
        /**
         * Starts as UNKNOWN so toMap can always write it; it is only updated on API 30+.
         */
        private WifiStandardType wifiStandard = WifiStandardType.UNKNOWN;
        private Integer maxTxLinkSpeedMbps;
        private Integer maxRxLinkSpeedMbps;
        /**
         * Starts as UNKNOWN and is only updated on API 33+.
         */
        private WifiSecurityType securityType = WifiSecurityType.UNKNOWN;
        private String passpointFqdn;
        private String passpointFriendlyName;
        /**
         * Set only from positive estimates; readCapabilities ignores zero or negative values and
         * keeps the previous one.
         */
        private Integer downstreamBandwidthKbps;
        private Integer upstreamBandwidthKbps;

        /**
         * Copies every field so lastNotifiedInfo holds a value snapshot that later writes to
         * connectionInfo do not touch. A new field must be added here, to equals and to hashCode,
         * or change detection will not see it.
         */
        void copyFrom(WifiConnectionInfo info) {
            this.wifiEnabled = info.wifiEnabled;
            this.networkId = info.networkId;
            this.ssid = info.ssid;
            this.bssid = info.bssid;
            this.rssi = info.rssi;
            this.signalStrength = info.signalStrength;
            this.linkSpeedMbps = info.linkSpeedMbps;
            this.frequencyMhz = info.frequencyMhz;
            this.macAddress = info.macAddress;
            this.ipAddress = info.ipAddress;
            this.wifiStandard = info.wifiStandard;
            this.maxTxLinkSpeedMbps = info.maxTxLinkSpeedMbps;
            this.maxRxLinkSpeedMbps = info.maxRxLinkSpeedMbps;
            this.securityType = info.securityType;
            this.passpointFqdn = info.passpointFqdn;
            this.passpointFriendlyName = info.passpointFriendlyName;
            this.downstreamBandwidthKbps = info.downstreamBandwidthKbps;
            this.upstreamBandwidthKbps = info.upstreamBandwidthKbps;
        }

        /**
         * Sets the enabled flag only from whether a Wi‑Fi network object exists; every other field
         * is left as it was.
         */
        void setNetworkState(Network activeNetwork) {
            // Just indicate if actual network exist
            if (activeNetwork == null) {
                wifiEnabled = false;
            } else {
                wifiEnabled = true;
            }
        }

        /**
         * Without the permission this does nothing. The enabled-state read and the WifiInfo read
         * are separate, so if one throws the other still updates.
         */
        void readManagerState(WifiManager wifiManager, boolean hasPermission) {
            if (!hasPermission)
                return;

            try {
                // SecurityException is caught before Throwable only to log a separate message;
                // either way wifiEnabled keeps its previous value.
                wifiEnabled = wifiManager.isWifiEnabled();
            } catch (SecurityException e) {
                JalvibexLogger.e(TAG, "Failed to obtain Wi‑Fi enabled state: permission denied", e);
            } catch (Throwable e) {
                JalvibexLogger.e(TAG, "Failed to obtain Wi‑Fi enabled state", e);
            }

            try {
                WifiInfo info = wifiManager.getConnectionInfo();
                if (info != null) {
                    readWifiInfo(info);
                }
            } catch (SecurityException e) {
                JalvibexLogger.e(TAG, "Failed to obtain Wi‑Fi connection info: permission denied", e);
            } catch (Throwable e) {
                JalvibexLogger.e(TAG, "Failed to obtain Wi‑Fi connection info", e);
            }
        }

        /**
         * Shared by the broadcast path, the manager path and the TransportInfo path in
         * readCapabilities. Fields are read in independent try groups, so an exception from one
         * getter does not discard what the other groups read.
         */
        void readWifiInfo(WifiInfo info) {
            try {
                int rawRssi = info.getRssi();
                // -127 marks an invalid RSSI
                if (rawRssi != -127) {
                    // Turns RSSI into a 0–4 level. It runs only for a valid reading, so an invalid
                    // one leaves any earlier level in place.
                    this.signalStrength = WifiManager.calculateSignalLevel(rawRssi, 5);
                    // Without ACCESS_WIFI_STATE the radio state cannot be queried, so a valid RSSI
                    // is taken as evidence that Wi‑Fi is on; with the permission, the manager's
                    // answer is used instead.
                    if (!hasWifiStatePermission()) {
                        this.wifiEnabled = true;
                    }
                }
            } catch (Throwable e) {
                JalvibexLogger.e(TAG, "Failed to calculate signal strength from RSSI", e);
            }

            try {
                // These six reads share one try, so if a getter throws, the fields after it keep
                // their old values. rssi is stored as reported, including -127, while
                // signalStrength is only updated from a valid reading.
                this.networkId = info.getNetworkId();
                this.ssid = info.getSSID();
                this.bssid = info.getBSSID();
                this.rssi = info.getRssi();
                this.linkSpeedMbps = info.getLinkSpeed();
                this.frequencyMhz = info.getFrequency();
            }
            catch (Throwable e) {
                JalvibexLogger.e(TAG, "Failed to extract info from WifiInfo", e);
            }

            try {
                this.macAddress = info.getMacAddress();
            } catch (Throwable e) {
                JalvibexLogger.e(TAG, "Failed to obtain MAC address", e);
            }

            try {
                // WifiInfo packs the IPv4 address into an int with the first octet in the low
                // byte; zero means no address and leaves ipAddress unchanged.
                int ipAsInt = info.getIpAddress();
                if (ipAsInt != 0) {
                    this.ipAddress = (ipAsInt & 0xFF) + "." +
                            ((ipAsInt >>>= 8) & 0xFF) + "." +
                            ((ipAsInt >>>= 8) & 0xFF) + "." +
                             (ipAsInt >>> 8);
                }
            } catch (Throwable e) {
                JalvibexLogger.e(TAG, "Failed to obtain IP address", e);
            }

            // getWifiStandard and the max TX/RX link speeds exist only from API 30.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                try {
                    this.wifiStandard = WifiStandardType.fromInt(info.getWifiStandard());
                } catch (Throwable e) {
                    // A failed standard read resets to UNKNOWN, while failed link-speed reads keep
                    // their previous values.
                    this.wifiStandard = WifiStandardType.UNKNOWN;
                    JalvibexLogger.e(TAG, "Failed to obtain WiFi standard", e);
                }

                try {
                    this.maxTxLinkSpeedMbps = info.getMaxSupportedTxLinkSpeedMbps();
                } catch (Throwable e) {
                    JalvibexLogger.e(TAG, "Failed to obtain max TX link speed", e);
                }

                try {
                    this.maxRxLinkSpeedMbps = info.getMaxSupportedRxLinkSpeedMbps();
                } catch (Throwable e) {
                    JalvibexLogger.e(TAG, "Failed to obtain max RX link speed", e);
                }
            }

            // Security type and Passpoint details exist only from API 33; a failed security-type
            // read resets to UNKNOWN.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                try {
                    this.securityType = WifiSecurityType.fromInt(info.getCurrentSecurityType());
                } catch (Throwable e) {
                    this.securityType = WifiSecurityType.UNKNOWN;
                    JalvibexLogger.e(TAG, "Failed to obtain current security type", e);
                }

                try {
                    this.passpointFqdn = info.getPasspointFqdn();
                } catch (Throwable e) {
                    JalvibexLogger.e(TAG, "Failed to obtain Passpoint FQDN", e);
                }

                try {
                    this.passpointFriendlyName = info.getPasspointProviderFriendlyName();
                } catch (Throwable e) {
                    JalvibexLogger.e(TAG, "Failed to obtain Passpoint provider friendly name", e);
                }
            }
        }

        /**
         * Merges one network's NetworkCapabilities into the snapshot; the tracker calls it only
         * with capabilities that have Wi‑Fi transport.
         */
        void readCapabilities(NetworkCapabilities capabilities) {
            try {
                int downstreamKbps = capabilities.getLinkDownstreamBandwidthKbps();
                // Zero or negative estimates are skipped, so an earlier positive bandwidth is
                // kept.
                if (downstreamKbps > 0) {
                    this.downstreamBandwidthKbps = downstreamKbps;
                }
            } catch (Throwable e) {
                JalvibexLogger.e(TAG, "Failed to obtain downstream bandwidth", e);
            }

            try {
                int upstreamKbps = capabilities.getLinkUpstreamBandwidthKbps();
                if (upstreamKbps > 0) {
                    this.upstreamBandwidthKbps = upstreamKbps;
                }
            } catch (Throwable e) {
                JalvibexLogger.e(TAG, "Failed to obtain upstream bandwidth", e);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    int signalStrengthDbm = capabilities.getSignalStrength();
                    // Fallback only: the capabilities' dBm value is converted only while no level
                    // exists yet. The TransportInfo read further down can still overwrite it with
                    // a level from WifiInfo.
                    if (signalStrengthDbm != NetworkCapabilities.SIGNAL_STRENGTH_UNSPECIFIED && this.signalStrength == null) {
                        this.signalStrength = WifiManager.calculateSignalLevel(signalStrengthDbm, 5);
                    }
                } catch (Throwable e) {
                    JalvibexLogger.e(TAG, "Failed to obtain signal strength from capabilities", e);
                }
            }

            // Wi‑Fi transport alone marks Wi‑Fi as enabled; with the permission,
            // onCapabilitiesChanged then replaces this with the manager's answer.
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                this.wifiEnabled = true;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    // On API 29+ the capabilities can carry a WifiInfo as transport info. When
                    // they do, the full WifiInfo read runs, filling SSID, BSSID, link speed and
                    // the rest from this source.
                    TransportInfo transportInfo = capabilities.getTransportInfo();
                    if (transportInfo instanceof WifiInfo) {
                        readWifiInfo((WifiInfo)transportInfo);
                    }
                } catch (Throwable e) {
                    JalvibexLogger.e(TAG, "Failed to extract WifiInfo from TransportInfo", e);
                }
            }
        }

        /**
         * Used by the tracker to set the enabled state directly from the manager or from a
         * broadcast.
         */
        void setWifiEnabled(boolean isEnabled) {
            this.wifiEnabled = isEnabled;
        }

        /**
         * Whether Wi‑Fi is enabled.
         */
        public boolean isWifiEnabled() {
            return wifiEnabled;
        }

        /**
         * Network ID of the current connection, or {@code null} if unknown.
         */
        @Nullable
        public Integer getNetworkId() {
            return networkId;
        }

        /**
         * Current SSID, or {@code null} if unknown/hidden.
         */
        @Nullable
        public String getSsid() {
            return ssid;
        }

        /**
         * Current BSSID (AP MAC), or {@code null} if unknown.
         */
        @Nullable
        public String getBssid() {
            return bssid;
        }

        /**
         * RSSI in dBm, or {@code null} if unknown.
         */
        @Nullable
        public Integer getRssi() {
            return rssi;
        }

        /**
         * Current link speed in Mbps, or {@code null} if unknown.
         */
        @Nullable
        public Integer getLinkSpeedMbps() {
            return linkSpeedMbps;
        }

        /**
         * Center frequency in MHz of the connected network, or {@code null} if unknown.
         */
        @Nullable
        public Integer getFrequencyMhz() {
            return frequencyMhz;
        }

        /**
         * Device MAC address as reported by WifiInfo (may be randomized on some OS versions), or {@code null} if unknown.
         */
        @Nullable
        public String getMacAddress() {
            return macAddress;
        }

        /**
         * IPv4 address of the device on the Wi‑Fi network, or {@code null} if unknown.
         */
        @Nullable
        public String getIpAddress() {
            return ipAddress;
        }

        /**
         * Negotiated Wi‑Fi standard (API 30+).
         */
        @NonNull
        public WifiStandardType getWifiStandard() {
            return wifiStandard;
        }

        /**
         * Maximum supported transmit link speed in Mbps for the current network (API 30+).
         */
        @Nullable
        public Integer getMaxSupportedTxLinkSpeedMbps() {
            return maxTxLinkSpeedMbps;
        }

        /**
         * Maximum supported receive link speed in Mbps for the current network (API 30+).
         */
        @Nullable
        public Integer getMaxSupportedRxLinkSpeedMbps() {
            return maxRxLinkSpeedMbps;
        }

        /**
         * Current security type for the connected network (API 33+).
         */
        @NonNull
        public WifiSecurityType getCurrentSecurityType() {
            return securityType;
        }

        /**
         * Passpoint FQDN, if connected via Passpoint (API 33+).
         */
        @Nullable
        public String getPasspointFqdn() {
            return passpointFqdn;
        }

        /**
         * Passpoint provider friendly name, if connected via Passpoint (API 33+).
         */
        @Nullable
        public String getPasspointProviderFriendlyName() {
            return passpointFriendlyName;
        }

        /**
         * Estimated downstream bandwidth in Kbps from NetworkCapabilities, or {@code null} if unknown/invalid.
         */
        @Nullable
        public Integer getLinkDownstreamBandwidthKbps() {
            return downstreamBandwidthKbps;
        }

        /**
         * Estimated upstream bandwidth in Kbps from NetworkCapabilities, or {@code null} if unknown/invalid.
         */
        @Nullable
        public Integer getLinkUpstreamBandwidthKbps() {
            return upstreamBandwidthKbps;
        }

        /**
         * Signal level 0–4, or {@code null} if unknown/unspecified.
         */
        @Nullable
        public Integer getSignalStrength() {
            return signalStrength;
        }

        /**
         * "enabled", "security_type" and "wifi_standard" are always written; the other 15 keys
         * appear only when their value is known. That is up to 18 keys, and the capacity of 16 is
         * only a hint.
         */
        @NonNull
        public Map<String, Object> toMap(boolean optimizedMap) {
            Map<String, Object> map = optimizedMap ? new ArrayMap<>(16) : new HashMap<>(16);

            // Always present
            map.put("enabled", wifiEnabled);
            map.put("security_type", securityType.toString());
            map.put("wifi_standard", wifiStandard.toString());

            if (networkId != null) {
                map.put("network_id", networkId);
            }

            if (rssi != null) {
                map.put("rssi", rssi);
            }

            if (ssid != null) {
                map.put("ssid", ssid);
            }

            if (bssid != null) {
                map.put("bssid", bssid);
            }

            if (linkSpeedMbps != null) {
                map.put("link_speed_mbps", linkSpeedMbps);
            }

            if (frequencyMhz != null) {
                map.put("frequency_mhz", frequencyMhz);
            }

            if (macAddress != null) {
                map.put("mac_address", macAddress);
            }

            if (ipAddress != null) {
                map.put("ip_address", ipAddress);
            }

            if (maxTxLinkSpeedMbps != null) {
                map.put("max_supported_tx_link_speed_mbps", maxTxLinkSpeedMbps);
            }

            if (maxRxLinkSpeedMbps != null) {
                map.put("max_supported_rx_link_speed_mbps", maxRxLinkSpeedMbps);
            }

            if (passpointFqdn != null) {
                map.put("passpoint_fqdn", passpointFqdn);
            }

            if (passpointFriendlyName != null) {
                map.put("passpoint_provider_friendly_name", passpointFriendlyName);
            }

            if (signalStrength != null) {
                map.put("signal_strength", signalStrength);
            }
            if (downstreamBandwidthKbps != null) {
                map.put("link_downstream_bandwidth_kbps", downstreamBandwidthKbps);
            }
            if (upstreamBandwidthKbps != null) {
                map.put("link_upstream_bandwidth_kbps", upstreamBandwidthKbps);
            }

            return map;
        }

        @Override
        public boolean equals(@Nullable Object object) {
            // instanceof also rejects null; there is no same-reference shortcut, so every field is
            // compared.
            if (!(object instanceof WifiConnectionInfo)) return false;

            WifiConnectionInfo other = (WifiConnectionInfo) object;
            // Compares all 18 fields, so even a one-dBm RSSI change makes two snapshots unequal,
            // and notifyConnectionChanged treats that as a change to report.
            return wifiEnabled == other.wifiEnabled
                    && Objects.equals(networkId, other.networkId)
                    && Objects.equals(ssid, other.ssid)
                    && Objects.equals(bssid, other.bssid)
                    && Objects.equals(rssi, other.rssi)
                    && Objects.equals(signalStrength, other.signalStrength)
                    && Objects.equals(linkSpeedMbps, other.linkSpeedMbps)
                    && Objects.equals(frequencyMhz, other.frequencyMhz)
                    && Objects.equals(macAddress, other.macAddress)
                    && Objects.equals(ipAddress, other.ipAddress)
                    && Objects.equals(wifiStandard, other.wifiStandard)
                    && Objects.equals(maxTxLinkSpeedMbps, other.maxTxLinkSpeedMbps)
                    && Objects.equals(maxRxLinkSpeedMbps, other.maxRxLinkSpeedMbps)
                    && Objects.equals(securityType, other.securityType)
                    && Objects.equals(passpointFqdn, other.passpointFqdn)
                    && Objects.equals(passpointFriendlyName, other.passpointFriendlyName)
                    && Objects.equals(downstreamBandwidthKbps, other.downstreamBandwidthKbps)
                    && Objects.equals(upstreamBandwidthKbps, other.upstreamBandwidthKbps);
        }

        @Override
        public int hashCode() {
            // Hashes exactly the fields equals compares, so equal snapshots produce equal hash
            // codes.
            return Objects.hash(
                    wifiEnabled,
                    networkId,
                    ssid,
                    bssid,
                    rssi,
                    signalStrength,
                    linkSpeedMbps,
                    frequencyMhz,
                    macAddress,
                    ipAddress,
                    wifiStandard,
                    maxTxLinkSpeedMbps,
                    maxRxLinkSpeedMbps,
                    securityType,
                    passpointFqdn,
                    passpointFriendlyName,
                    downstreamBandwidthKbps,
                    upstreamBandwidthKbps);
        }
    }

    @SuppressWarnings("deprecation")
    private static final class WifiStateReceiver extends BroadcastReceiver {
        /**
         * Weak, so the registered receiver by itself does not keep the tracker reachable; if the
         * tracker has been collected, broadcasts are ignored.
         */
        private final WeakReference<JalvibexTrackerWifi> trackerRef;

        WifiStateReceiver(JalvibexTrackerWifi tracker) {
            this.trackerRef = new WeakReference<>(tracker);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            JalvibexTrackerWifi tracker = trackerRef.get();
            if (tracker == null)
                return;

            String action = intent.getAction();
            if (action == null)
                return;

            // Get Wi-Fi enabled state
            if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                // Only WIFI_STATE_ENABLED counts as enabled; ENABLING, DISABLING and UNKNOWN (the
                // default when the extra is absent) all map to false.
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);
                boolean isEnabled = wifiState == WifiManager.WIFI_STATE_ENABLED;
                tracker.notifyWifiEnabled(isEnabled);
                return;
            }

            // Get Wi-Fi connection info
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                // Only connected states are acted on; disconnects reach the tracker through the
                // connectivity listener instead.
                if (networkInfo != null && networkInfo.isConnected()) {
                    WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                    if (wifiInfo != null) {
                        // The broadcast's WifiInfo is merged first, so the forced refresh in
                        // notifyConnectionChanged starts from a snapshot that already includes it.
                        tracker.onWifiInfoChanged(wifiInfo);
                    }

                    // Runs even when the broadcast has no WifiInfo extra, because the forced query
                    // inside supplies fresh data.
                    tracker.notifyConnectionChanged();
                }
            }
        }
    }

    // Feeds connectivity events into this tracker; registerWifiCallbacks adds it only when the
    // device has the Wi‑Fi feature.
    private final JalvibexTrackerConnectivity.ConnectivityListener connectivityListener = new JalvibexTrackerConnectivity.ConnectivityListener() {
        @Override
        public void onNetworkAvailabilityChanged(Network network, boolean isAvailable) {
            // Only losses are handled here; gains arrive through onNetworkChanged with their
            // capabilities.
            if (isAvailable)
                return;

            JalvibexTrackerConnectivity tracker = JalvibexTrackerConnectivity.getInstance();

            // Report Wi‑Fi as disabled once no Wi‑Fi network is left
            Network activeWifi = tracker.getNetworkWithTransport(NetworkCapabilities.TRANSPORT_WIFI);
            // Acts only when the snapshot still says enabled and no Wi‑Fi network is left, so
            // losing other transports, or losing Wi‑Fi again, does nothing.
            if (activeWifi == null && connectionInfo.isWifiEnabled()) {
                // With the permission, the radio state comes from the manager and its broadcasts,
                // so only the connection change is reported here.
                if (hasWifiStatePermission()) {
                    notifyConnectionChanged();
                } else {
                    // notifyWifiEnabled(false) clears the flag and timestamp, checks for a
                    // connection change, and then tells listeners the radio is off.
                    notifyWifiEnabled(false);
                }
            }
        }

        @Override
        public void onNetworkChanged(Network network, JalvibexTrackerConnectivity.NetworkInfo networkInfo) {
            NetworkCapabilities capabilities = networkInfo.getNetworkCapabilities();
            // Non-Wi‑Fi networks are ignored. For Wi‑Fi, the capabilities are merged first and
            // then a forced refresh is compared with the last reported snapshot.
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                onCapabilitiesChanged(capabilities);
                notifyConnectionChanged();
            }
        }
    };

    private JalvibexTrackerWifi() {
        // The feature check comes first because loadActiveCapabilities, registerWifiCallbacks and
        // getWifiManager all do nothing when it is false.
        this.wifiSupported = checkFeature(PackageManager.FEATURE_WIFI);

        // Seeds the snapshot from any Wi‑Fi network already active, before the connectivity
        // listener and receiver are registered.
        loadActiveCapabilities();
        registerWifiCallbacks();

        // Posted to workHandler, so the activity listener is added on that handler's thread after
        // the constructor returns.
        workHandler.post(() -> {
            JalvibexTrackerActivity.getInstance().addListener(JalvibexTrackerWifi.this::onActivityEvent);
        });

        this.initialized = true;
    }

    /**
     * Returns the singleton instance.
     */
    public static JalvibexTrackerWifi getInstance() {
        // Double-checked locking; instance is volatile, so a thread that sees it non-null also
        // sees a fully constructed tracker.
        if (instance == null) {
            synchronized (JalvibexTrackerWifi.class) {
                if (instance == null) {
                    instance = new JalvibexTrackerWifi();
                }
            }
        }
        return instance;
    }

    private void onActivityEvent(JalvibexTrackerActivity.EventType eventType, Activity activity, Bundle args) {
        // Only RESUMED events trigger a check. Passing null updates the enabled state and notifies
        // listeners without reading into a snapshot directly.
        if (eventType == JalvibexTrackerActivity.EventType.RESUMED) {
            // Re-check Wi-Fi state on resume; this also picks up a permission granted meanwhile
            refreshWifiState(null);
        }
    }

    // Has two modes. If the permission was awaited and is now granted, it clears the flag, reports
    // the manager's enabled state, optionally reads full manager data into the given snapshot, and
    // returns. Otherwise it infers enabled from whether a Wi‑Fi network exists. The parameter may
    // be null and hides the field of the same name.
    private void refreshWifiState(WifiConnectionInfo connectionInfo) {
        if (awaitingPermission && hasWifiStatePermission()) {
            JalvibexLogger.d(TAG, "Permission granted, enabling WiFi state queries");

            // ACCESS_WIFI_STATE was missing before and is granted now
            awaitingPermission = false;

            try {
                WifiManager wifiManager = getWifiManager();
                if (wifiManager != null) {
                    // awaitingPermission is already false here, so if this call throws or the
                    // manager is null, the inference below runs and later calls skip the
                    // permission branch.
                    notifyWifiEnabled(wifiManager.isWifiEnabled());

                    if (connectionInfo != null) {
                        connectionInfo.readManagerState(wifiManager, true);
                    }

                    return;
                }
            } catch (Throwable e) {
                JalvibexLogger.e(TAG, "Failed to obtain initial Wi‑Fi enabled state after permission grant", e);
            }
        }

        JalvibexTrackerConnectivity tracker = JalvibexTrackerConnectivity.getInstance();
        Network network = tracker.getNetworkWithTransport(NetworkCapabilities.TRANSPORT_WIFI);
        // TRANSPORT_WIFI_AWARE exists only from API 26, so the Wi‑Fi Aware check is gated; it is
        // tried only when no plain Wi‑Fi network was found.
        if (network == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            network = tracker.getNetworkWithTransport(NetworkCapabilities.TRANSPORT_WIFI_AWARE);
        }

        // notifyWifiEnabled returns at once when the value is unchanged, so repeated resumes in
        // the same state notify nobody.
        notifyWifiEnabled(network != null);

        if (connectionInfo != null) {
            // Applied after the notification, so the given snapshot's enabled flag reflects
            // network presence even when no listener was called.
            connectionInfo.setNetworkState(network);
        }
    }

    @SuppressWarnings("SameReturnValue")
    private WifiManager getWifiManager() {
        if (!wifiSupported) {
            return null;
        }

        if (wifiManager != null) {
            return wifiManager;
        }

        synchronized (lock) {
            if (wifiManager == null) {
                Context context = getContext();
                if (context == null) {
                    JalvibexLogger.w(TAG, "getWifiManager: context is null");
                    return null;
                }
                try {
                    wifiManager = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                }
                catch (Throwable e) {
                    JalvibexLogger.e(TAG, "Failed to obtain WifiManager", e);
                }
            }

            return wifiManager;
        }
    }

    // Static so the nested snapshot classes can call it too; a null context counts as not granted.
    private static boolean hasWifiStatePermission() {
        Context context = JalvibexContextProvider.getContext();
        if (context == null)
            return false;

        return PermissionUtils.isPermissionGranted(context, Manifest.permission.ACCESS_WIFI_STATE);
    }

    /**
     * Whether Wi‑Fi services appear to be available on this device (feature detected at construction).
     * <p>Note: This reflects capability of the platform, not current radio/connection status.</p>
     */
    public boolean wifiServicesAvailable() {
        return wifiSupported;
    }

    /**
     * Returns a cached snapshot of Wi‑Fi adapter capabilities, populated on first use.
     * <p>Queries {@link WifiManager} for band/feature support; additional fields are added by
     * API level as documented. Returns {@code null} when Wi‑Fi is not supported or manager is unavailable.</p>
     */
    @Nullable
    public WifiCapabilities getWifiCapabilities() {
        // Populating lazily here means capabilities become available even if no connection event
        // has arrived yet.
        WifiManager wifiManager = getWifiManager();
        if (wifiManager == null) {
            JalvibexLogger.w(TAG, "getWifiCapabilities: WifiManager is unavailable");
            return null;
        }

        // Locking on the capabilities object makes concurrent first callers fill it once. The
        // shared instance itself is returned, not a copy.
        synchronized (capabilities) {
            if (!capabilities.isInitialized()) {
                capabilities.populateFrom(wifiManager);
            }

            return capabilities;
        }
    }

    // Returns true when the snapshot received fresh data, which lets the caller stamp
    // lastUpdateMillis. It merges the first active Wi‑Fi capabilities; without the permission that
    // is all it does, and with it, WifiManager state is read on top.
    private boolean queryWifiConnection(WifiConnectionInfo connectionInfo) {
        WifiManager wifiManager = getWifiManager();
        if (wifiManager == null) {
            JalvibexLogger.w(TAG, "queryWifiConnectionInternal: WifiManager is unavailable");
            // Even without a manager, refreshWifiState can still give the snapshot an inferred
            // enabled state. Returning false leaves the timestamp untouched, so the next call
            // tries again.
            refreshWifiState(connectionInfo);
            return false;
        }

        boolean transportUpdated = false;
        NetworkCapabilities[] networks = JalvibexTrackerConnectivity.getInstance().getActiveNetworksCapabilities(false);
        if (networks != null) {
            for (NetworkCapabilities network : networks) {
                // Only the first Wi‑Fi entry is merged; the break skips any further Wi‑Fi networks
                // in the array.
                if (network != null && network.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    // onCapabilitiesChanged takes the connectionInfo monitor that the caller
                    // already holds; Java monitors are reentrant, so this does not block. It also
                    // stamps lastUpdateMillis itself.
                    onCapabilitiesChanged(network);
                    transportUpdated = true;
                    break;
                }
            }
        }

        boolean hasPermission = hasWifiStatePermission();
        if (!hasPermission) {
            // If transport updated before - nothing to do, we had all needed data
            // Otherwise we need explicitly check WiFi state or current network at least
            if (!transportUpdated) {
                refreshWifiState(connectionInfo);
            }

            // Example: no permission and no Wi‑Fi network, so refreshWifiState runs, false is
            // returned, and the next call queries again instead of using the cache.
            return transportUpdated;
        }

        try {
            // Runs after the capabilities merge, so values read from the manager's WifiInfo
            // overwrite any that came from the capabilities.
            connectionInfo.readManagerState(wifiManager, hasPermission);
            return true;
        } catch (Throwable e) {
            JalvibexLogger.e(TAG, "Failed to query Wi‑Fi connection info", e);
            return false;
        }
    }

    /**
     * Returns the current Wi‑Fi connection info.
     * <p>When {@code forceUpdate} is {@code true}, re-queries managers/capabilities. Otherwise, returns the cached snapshot
     * if it was updated less than 2 seconds ago. Verbose fields are populated per API gates listed on {@link WifiConnectionInfo}.</p>
     *
     * @param forceUpdate whether to perform a live query rather than returning a cached snapshot.
     * @return a {@link WifiConnectionInfo} snapshot (never {@code null}).
     */
    @NonNull
    public WifiConnectionInfo getWifiConnectionInfo(boolean forceUpdate) {
        long now = TimeUtils.monotonicWallTimeMillis();
        // Fast path without the lock: a snapshot younger than two seconds is returned as is,
        // unless a refresh is forced.
        if (!forceUpdate && now - lastUpdateMillis < CONNECTION_REFRESH_MIN_INTERVAL_MS) {
            return this.connectionInfo;
        }

        synchronized (connectionInfo) {
            // No need to refresh if another thread did it while we were waiting
            if (forceUpdate || now - lastUpdateMillis >= CONNECTION_REFRESH_MIN_INTERVAL_MS) {
                if (queryWifiConnection(connectionInfo)) {
                    // Stamped with now, taken before waiting for the lock, and only when the query
                    // produced data.
                    lastUpdateMillis = now;
                }
            }

            return this.connectionInfo;
        }
    }

    /**
     * Resets the tracker and clears the cached snapshot timestamp and notification state.
     *
     * @param clearListeners whether registered listeners should be cleared as well.
     */
    @Override
    public void reset(boolean clearListeners) {
        super.reset(clearListeners);

        // A zero timestamp forces the next read to query again. The snapshot's field values are
        // not cleared.
        lastUpdateMillis = 0;
        // With hasNotified false, the next notifyConnectionChanged overwrites lastNotifiedInfo as
        // a new baseline and uses the first-report rule.
        hasNotified = false;
    }

    private void registerWifiCallbacks() {
        if (!wifiSupported)
            return;

        JalvibexTrackerConnectivity tracker = JalvibexTrackerConnectivity.getInstance();
        // Added before the context check, so connectivity events still reach this tracker even
        // when no context is available for the receiver.
        tracker.addListener(connectivityListener);

        Context context = getContext();
        if (context == null) {
            JalvibexLogger.w(TAG, "registerWifiCallbacks: context is null");
            return;
        }

        // With the permission, the first enabled state comes from the manager; otherwise the
        // tracker marks itself as awaiting the permission and infers the state from Wi‑Fi
        // networks.
        if (hasWifiStatePermission()) {
            try {
                WifiManager wifiManager = getWifiManager();
                if (wifiManager != null) {
                    connectionInfo.setWifiEnabled(wifiManager.isWifiEnabled());
                }

                awaitingPermission = false;
            } catch (Throwable e) {
                JalvibexLogger.e(TAG, "Failed to obtain initial Wi‑Fi enabled state", e);
                // A failed first query is handled like a missing permission, so the next resume
                // tries the manager again.
                awaitingPermission = true;
                refreshWifiState(null);
            }
        } else {
            awaitingPermission = true;
            refreshWifiState(null);
        }

        try {
            synchronized (lock) {
                // Created once and reused if this method runs again, so the same receiver object
                // is registered each time.
                if (stateReceiver == null) {
                    stateReceiver = new WifiStateReceiver(this);
                }

                IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
                filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
                // From API 33 the flag overload is used to register the receiver as not exported,
                // so other apps cannot send it these actions while system broadcasts still arrive.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // A null broadcast permission means no sender permission is required; passing
                    // workHandler makes onReceive run on that handler's thread.
                    context.registerReceiver(stateReceiver, filter, null, workHandler, Context.RECEIVER_NOT_EXPORTED);
                }
                else {
                    context.registerReceiver(stateReceiver, filter, null, workHandler);
                }
            }
        } catch (Throwable e) {
            JalvibexLogger.e(TAG, "Failed to register Wi‑Fi state receiver", e);
        }
    }

    private void loadActiveCapabilities() {
        if (!wifiSupported)
            return;

        NetworkCapabilities[] networks = JalvibexTrackerConnectivity.getInstance().getActiveNetworksCapabilities(true);
        // A null or empty array means no active networks, so the snapshot keeps its defaults.
        if (networks == null || networks.length == 0) {
            return;
        }

        for (NetworkCapabilities base : networks) {
            // Stops at the first Wi‑Fi network, matching the selection made in
            // queryWifiConnection.
            if (base != null && base.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                onCapabilitiesChanged(base);
                break;
            }
        }
    }

    private void onWifiInfoChanged(WifiInfo wifiInfo) {
        WifiManager wifiManager = getWifiManager();

        synchronized (connectionInfo) {
            // The broadcast's WifiInfo is merged under the snapshot monitor, so it does not
            // interleave with a concurrent query.
            this.connectionInfo.readWifiInfo(wifiInfo);

            // With the permission, the manager's enabled answer replaces the guess readWifiInfo
            // may have made from RSSI.
            if (hasWifiStatePermission() && wifiManager != null) {
                try {
                    boolean isEnabled = wifiManager.isWifiEnabled();
                    this.connectionInfo.setWifiEnabled(isEnabled);
                } catch (Throwable e) {
                    JalvibexLogger.e(TAG, "Failed to obtain Wi‑Fi enabled state", e);
                }
            }

            // Stamped so that a non-forced read within two seconds uses the broadcast data instead
            // of querying again.
            lastUpdateMillis = TimeUtils.monotonicWallTimeMillis();
        }

        if (wifiManager != null) {
            // Taken after the snapshot monitor is released; it fills capabilities on the first
            // event if nothing has filled them yet.
            synchronized (capabilities) {
                if (!capabilities.isInitialized()) {
                    capabilities.populateFrom(wifiManager);
                }
            }
        }
    }

    // Same sequence as onWifiInfoChanged, but the source is NetworkCapabilities, which may also
    // contain a WifiInfo.
    private void onCapabilitiesChanged(NetworkCapabilities netCaps) {
        WifiManager wifiManager = getWifiManager();

        synchronized (connectionInfo) {
            this.connectionInfo.readCapabilities(netCaps);

            // The manager's answer overrides the transport-based enabled flag that
            // readCapabilities set.
            if (hasWifiStatePermission() && wifiManager != null) {
                try {
                    boolean isEnabled = wifiManager.isWifiEnabled();
                    this.connectionInfo.setWifiEnabled(isEnabled);
                } catch (Throwable e) {
                    JalvibexLogger.e(TAG, "Failed to obtain Wi‑Fi enabled state", e);
                }
            }

            // Stamps the update time, which queryWifiConnection relies on when it returns false.
            lastUpdateMillis = TimeUtils.monotonicWallTimeMillis();
        }

        if (wifiManager != null) {
            synchronized (capabilities) {
                if (!capabilities.isInitialized()) {
                    capabilities.populateFrom(wifiManager);
                }
            }
        }
    }

    private void notifyWifiEnabled(boolean isEnabled) {
        // No-op when the value is unchanged, so repeated broadcasts with the same state notify
        // nobody.
        if (connectionInfo.isWifiEnabled() == isEnabled)
            return;

        connectionInfo.setWifiEnabled(isEnabled);
        // Zeroing the timestamp makes later non-forced reads query again, unless the forced
        // refresh in notifyConnectionChanged stamps it first.
        lastUpdateMillis = 0;

        // New enabled state may also change connection state
        // Connection change notified only if anything changed
        notifyConnectionChanged();

        // Skips the loops when nobody listens. Plain listeners are called before bound listeners.
        if (hasListeners() || hasBoundListeners()) {
            for (WifiListener listener : getListeners()) {
                listener.onWifiEnabledChanged(isEnabled);
            }

            for (WifiListener listener : getBoundListeners()) {
                listener.onWifiEnabledChanged(isEnabled);
            }
        }
    }

    /**
     * Compares current connection with last notified and dispatches {@link WifiListener#onWifiConnectionChanged(WifiConnectionInfo)}
     * if different or if not yet notified. Called internally on connection signals.
     */
    private void notifyConnectionChanged() {
        // Always a forced query, so each notification check calls WifiManager or connectivity
        // state again.
        WifiConnectionInfo info = getWifiConnectionInfo(true);
        boolean notify = false;
        synchronized (lastNotifiedInfo) {
            // The first check always stores a baseline but notifies only if there is some sign of
            // Wi‑Fi. Example: disabled with no SSID or BSSID stores silently; a later enable then
            // differs from the baseline and is reported.
            if (!hasNotified) {
                // Notify if there is indication of either state we have something from original network
                notify = info.isWifiEnabled() || info.getSsid() != null || info.getBssid() != null;
                lastNotifiedInfo.copyFrom(info);
                hasNotified = true;
            } else if (!lastNotifiedInfo.equals(info)) {
                notify = true;
                lastNotifiedInfo.copyFrom(info);
            }
        }

        // Dispatch happens after leaving the lastNotifiedInfo monitor. Listeners receive the live
        // snapshot object, not the copy.
        if (!notify) {
            return;
        }

        if (hasListeners() || hasBoundListeners()) {
            for (WifiListener listener : getListeners()) {
                listener.onWifiConnectionChanged(info);
            }

            for (WifiListener listener : getBoundListeners()) {
                listener.onWifiConnectionChanged(info);
            }
        }
    }

    // Codes used by the WifiSecurityType constants, assigned in the static block below. fromInt
    // compares them with values returned by WifiInfo.getCurrentSecurityType, so they must stay
    // equal to the platform's SECURITY_TYPE_* values.
    private static int _securityUnknown;
    private static int _securityOpen;
    private static int _securityWep;
    private static int _securityPsk;
    private static int _securityEap;
    private static int _securitySae;
    private static int _securityEapWpa3Enterprise192Bit;
    private static int _securityOwe;
    private static int _securityWapiPsk;
    private static int _securityWapiCert;
    private static int _securityEapWpa3Enterprise;
    private static int _securityOsen;
    private static int _securityPasspointR1R2;
    private static int _securityPasspointR3;
    private static int _securityDpp;

    // Codes used by the WifiStandardType constants; they must stay equal to the platform's
    // WIFI_STANDARD_* values returned by WifiInfo.getWifiStandard.
    private static int _standardUnknown;
    private static int _standardLegacy;
    private static int _standardWifi11n;
    private static int _standardWifi11ac;
    private static int _standardWifi11ax;
    private static int _standardWifi11ad;
    private static int _standardWifi11be;

    static {
        // Every branch of this block assigns the same numbers, so the security codes are identical
        // on all API levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Security type values
            _securityUnknown         = -1;
            _securityOpen            =  0;
            _securityWep             =  1;
            _securityPsk             =  2;
            _securityEap             =  3;
            _securitySae             =  4;
            _securityEapWpa3Enterprise192Bit = 5;
            _securityOwe             =  6;
            _securityWapiPsk         =  7;
            _securityWapiCert        =  8;
            _securityEapWpa3Enterprise = 9;
            _securityOsen            = 10;
            _securityPasspointR1R2   = 11;
            _securityPasspointR3     = 12;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
               // Since API 33
               _securityDpp = 13;
            }
            else {
               _securityDpp = 13;
            }
        }
        else {
            // Security type values
            _securityUnknown = -1;
            _securityOpen =  0;   // No security
            _securityWep  =  1;   // WEP
            _securityPsk  =  2;   // WPA‑Personal (PSK)
            _securityEap  =  3;   // WPA/WPA2‑Enterprise (EAP)
            _securitySae  =  4;   // WPA3‑Personal (SAE)
            _securityEapWpa3Enterprise192Bit = 5;   // WPA3 Enterprise (192‑bit)
            _securityOwe  =  6;   // Opportunistic Wireless Encryption
            _securityWapiPsk = 7; // WAPI‑PSK
            _securityWapiCert = 8; // WAPI‑Cert
            _securityEapWpa3Enterprise = 9; // WPA3 Enterprise (standard)
            _securityOsen = 10;   // OSEN
            _securityPasspointR1R2 = 11; // Passpoint R1/R2
            _securityPasspointR3 = 12; // Passpoint R3
            _securityDpp   = 13;   // Device Provisioning Protocol
        }

        // The standard codes are likewise identical on all API levels; 2 and 3 are not assigned to
        // any constant.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Wi-Fi standard values
            _standardUnknown  = 0;
            _standardLegacy   = 1;
            _standardWifi11n  = 4;
            _standardWifi11ac = 5;
            _standardWifi11ax = 6;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Since API 31
                _standardWifi11ad = 7;
            }
            else {
                _standardWifi11ad = 7;
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Since API 33
                _standardWifi11be = 8;
            }
            else {
                _standardWifi11be = 8;
            }
        }
        else {
            // Wi-Fi standard values
            _standardUnknown = 0;   // Unknown
            _standardLegacy  = 1;   // 11a/b/g
            _standardWifi11n = 4;   // 802.11n
            _standardWifi11ac = 5;  // 802.11ac
            _standardWifi11ax = 6;  // 802.11ax
            _standardWifi11ad = 7;  // 802.11ad
            _standardWifi11be = 8;  // 802.11be
        }
    }

    // Singleton holder read by getInstance; volatile for double-checked locking, and its position
    // at the end of the class does not affect the null default.
    private static volatile JalvibexTrackerWifi instance;
}
