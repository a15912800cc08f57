/*
 * Tracks the state of each cellular subscription on Android and reports changes to registered
 * TelephonyListener instances. The singleton's constructor first reads current values into one
 * CellularInfo per active subscription. It then subscribes to platform telephony events
 * (TelephonyCallback on API 31+, PhoneStateListener below) and to the connectivity and activity
 * trackers. Each event handler mutates the shared CellularInfo for its subscription and notifies
 * listeners, with a timestamp, only when an update method reports a change. Subscription add,
 * remove and change events come from diffing fresh SubscriptionSnapshot maps against the last
 * stored set, which also starts or stops per-subscription listening.
 */
package com.jalvibex.library.shared.trackers;

import android.app.Activity;
import android.content.Context;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkSpecifier;
import android.net.TelephonyNetworkSpecifier;
import android.os.Build;
import android.os.Bundle;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyDisplayInfo;
import android.telephony.TelephonyManager;
import android.util.ArrayMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.common.Callback1;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.reflection.JalvibexReflectionProvider;
import com.jalvibex.library.shared.reflection.ReflectionField;
import com.jalvibex.library.shared.threading.JalvibexHandlers;
import com.jalvibex.library.shared.util.PermissionUtils;
import com.jalvibex.library.shared.util.StringUtils;
import com.jalvibex.library.shared.util.TimeUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Singleton reached through getInstance. Listener storage, the work handler, getContext and
 * checkFeature used below are inherited from the base class.
 */
public final class JalvibexTrackerTelephony extends JalvibexTrackerBase<JalvibexTrackerTelephony.TelephonyListener> {
    /**
     * Mutable per-subscription state. Each update method overwrites its fields and returns true
     * only if at least one stored value differed; callers use that result to decide whether to
     * notify listeners. networkType, voiceServiceState and dataConnectionState are never null,
     * while signalStrength stays null until the first signal reading. Listeners receive the live
     * shared object, so use duplicate() for a stable copy.
     */
    public static final class CellularInfo {
        private final int subscriptionId;
        private NetworkType networkType;
        private VoiceServiceState voiceServiceState;
        private DataConnectionState dataConnectionState;
        private String operatorName;
        /**
         * Roaming is written by up to three sources depending on API level: updateServiceState
         * below 34, updateDisplayInfo from 22, and updateFromTelephonyManager on 28+ when
         * capabilities are given. Whichever runs last wins.
         */
        private boolean isRoaming;
        private String mobileCountryCode;
        private String mobileNetworkCode;
        private String networkCountryCode;
        private String simCountryCode;
        /**
         * The bandwidth fields and internetConnectionAvailable stay 0 and false until
         * updateFromTelephonyManager receives non-null network capabilities.
         */
        private int linkUpstreamBandwidthKbps;
        private int linkDownstreamBandwidthKbps;
        private boolean internetConnectionAvailable;
        private SignalStrength signalStrength;

        CellularInfo(int subscriptionId) {
            this.networkType = NetworkType.UNKNOWN;
            this.voiceServiceState = VoiceServiceState.Unknown;
            this.dataConnectionState = DataConnectionState.Unknown;
            this.subscriptionId = subscriptionId;
        }

        /**
         * Copy constructor behind duplicate(). Defaults are set first, then update overwrites
         * every mutable field, so the copy matches the source at the moment of the call. Later
         * updates to either object do not touch the other.
         */
        private CellularInfo(@NonNull CellularInfo baseInfo) {
            this.networkType = NetworkType.UNKNOWN;
            this.voiceServiceState = VoiceServiceState.Unknown;
            this.dataConnectionState = DataConnectionState.Unknown;
            this.subscriptionId = Objects.requireNonNull(baseInfo).subscriptionId;
            this.update(baseInfo);
        }

        /**
         * Buckets an ASU reading: 99 or below 2 gives None, 2–9 Poor, 10–14 Moderate, 15–19 Good,
         * and 20 or more Great. For example, 12 passes the first two tests and is below 15, so it
         * yields Moderate; 31 yields Great. updateSignalStrength calls this only below API 23.
         */
        static SignalStrength signalStrengthFromAsu(int asuStrength) {
            if (asuStrength == 99 || asuStrength < 2) {
                return SignalStrength.None;
            } else if (asuStrength < 10) {
                return SignalStrength.Poor;
            } else if (asuStrength < 15) {
                return SignalStrength.Moderate;
            } else {
                return asuStrength < 20 ? SignalStrength.Good : SignalStrength.Great;
            }
        }

        /**
         * Splits the combined operator string into the first three characters (country code) and
         * the rest (network code). "31026" gives "310" and "26"; "310" gives "310" and an empty
         * network code; "31" sets both to empty. When StringUtils.isNullOrEmpty rejects the
         * string, both codes are left as they were, keeping the last known values.
         */
        private void updateOperatorCodes(String operatorString) {
            if (!StringUtils.isNullOrEmpty(operatorString)) {
                if (operatorString.length() < 3) {
                    this.mobileCountryCode = this.mobileNetworkCode = "";
                } else {
                    this.mobileCountryCode = operatorString.substring(0, 3);
                    if (operatorString.length() >= 4) {
                        this.mobileNetworkCode = operatorString.substring(3);
                    } else {
                        this.mobileNetworkCode = "";
                    }
                }

            }
        }

        /**
         * Copies every mutable field from other but not subscriptionId, which is final, so this
         * object keeps its own id. No change result is reported.
         */
        public void update(@NonNull CellularInfo other) {
            this.networkType = other.networkType;
            this.voiceServiceState = other.voiceServiceState;
            this.dataConnectionState = other.dataConnectionState;
            this.operatorName = other.operatorName;
            this.isRoaming = other.isRoaming;
            this.mobileCountryCode = other.mobileCountryCode;
            this.mobileNetworkCode = other.mobileNetworkCode;
            this.networkCountryCode = other.networkCountryCode;
            this.simCountryCode = other.simCountryCode;
            this.linkUpstreamBandwidthKbps = other.linkUpstreamBandwidthKbps;
            this.linkDownstreamBandwidthKbps = other.linkDownstreamBandwidthKbps;
            this.internetConnectionAvailable = other.internetConnectionAvailable;
            this.signalStrength = other.signalStrength;
        }

        /**
         * Returns an independent copy with the same subscription id, whose values later telephony
         * events will not alter.
         */
        public CellularInfo duplicate() {
            return new CellularInfo(this);
        }

        /**
         * From API 23 the platform's level is mapped through SignalStrength.fromIntValue; older
         * versions bucket the GSM ASU value. This returns true only when the bucket changes, for
         * example Poor to Moderate, not on every raw fluctuation within one bucket. The first
         * reading always returns true because the field starts null.
         */
        boolean updateSignalStrength(android.telephony.SignalStrength signalStrength) {
            SignalStrength newSignalStrength;
            if (Build.VERSION.SDK_INT >= 23) {
                newSignalStrength = SignalStrength.fromIntValue(signalStrength.getLevel());
            } else {
                newSignalStrength = signalStrengthFromAsu(signalStrength.getGsmSignalStrength());
            }

            boolean updated = newSignalStrength != this.signalStrength;
            this.signalStrength = newSignalStrength;
            return updated;
        }

        boolean updateDisplayInfo(TelephonyDisplayInfo displayInfo) {
            boolean updated = false;
            // Starts from the stored value. With no usable source (below API 22, no
            // SubscriptionManager, or a failed query), roaming stays unchanged and counts as not
            // changed.
            boolean isRoaming = this.isRoaming;
            if (Build.VERSION.SDK_INT >= 34) {
                isRoaming = displayInfo.isRoaming();
            } else if (Build.VERSION.SDK_INT >= 22) {
                // Goes through the singleton because CellularInfo is a static nested class with no
                // reference to the tracker.
                SubscriptionManager subscriptionManager = JalvibexTrackerTelephony.getInstance().getSubscriptionManager();
                if (subscriptionManager != null) {
                    try {
                        isRoaming = subscriptionManager.isNetworkRoaming(this.subscriptionId);
                    } catch (Throwable e) {
                        JalvibexLogger.e("JalvibexTrackerTelephonySubscription",
                                "Failed to query roaming state for subscription id=" + this.subscriptionId, e);
                    }
                }
            }

            if (isRoaming != this.isRoaming) {
                updated = true;
            }

            this.isRoaming = isRoaming;
            // Network type is taken from the display info only on API 30+. A type code with no
            // matching NetworkType constant becomes UNKNOWN. Below that, the type set by
            // updateDataConnectionState stays.
            if (Build.VERSION.SDK_INT >= 30) {
                int type = displayInfo.getNetworkType();
                NetworkType networkType = NetworkType.fromIntValue(type);
                updated = updated || networkType != this.networkType;
                this.networkType = networkType;
            }

            return updated;
        }

        /**
         * Voice state is mapped with Unknown as the fallback, so an unlisted state code still
         * yields a non-null value.
         */
        boolean updateServiceState(ServiceState serviceState) {
            VoiceServiceState voiceServiceState = VoiceServiceState.fromIntValue(serviceState.getState(),
                    VoiceServiceState.Unknown);
            boolean updated = voiceServiceState != this.voiceServiceState;
            this.voiceServiceState = voiceServiceState;

            if (Build.VERSION.SDK_INT < 34) {
                boolean isRoaming = serviceState.getRoaming();
                // The `updated ||` chain stops evaluating comparisons once a change is found. Each
                // assignment is a separate statement, so every field is still written.
                updated = updated || this.isRoaming != isRoaming;
                this.isRoaming = isRoaming;
            }

            // The name comes from the public long alpha name first. When StringUtils reports that
            // as null or empty, OperatorNameReader reads it by reflection, which yields null when
            // the field cannot be read. The result is then passed through StringUtils.nullToEmpty.
            String operatorName = serviceState.getOperatorAlphaLong();
            if (StringUtils.isNullOrEmpty(operatorName)) {
                operatorName = OperatorNameReader.readOperatorAlphaLong(serviceState);
                operatorName = StringUtils.nullToEmpty(operatorName);
            }

            updated = updated || !Objects.equals(operatorName, this.operatorName);
            this.operatorName = operatorName;
            return updated;
        }

        /**
         * Both values come from the same platform callback. A state code with no constant (for
         * example 4) becomes Unknown, and an unlisted network code becomes UNKNOWN. The method
         * returns true if either differs from the stored value.
         */
        boolean updateDataConnectionState(int state, int networkType) {
            DataConnectionState dataConnectionState = DataConnectionState.fromIntValue(state,
                    DataConnectionState.Unknown);
            NetworkType networkTypeEnum = NetworkType.fromIntValue(networkType);
            boolean updated = dataConnectionState != this.dataConnectionState || networkTypeEnum != this.networkType;
            this.dataConnectionState = dataConnectionState;
            this.networkType = networkTypeEnum;
            return updated;
        }

        /**
         * Refreshes the operator name, network and SIM country codes, and MCC/MNC from the given
         * manager. When networkCapabilities is non-null it also refreshes roaming (API 28+), link
         * bandwidth and internet availability. With null capabilities, as at tracker start-up,
         * those last fields keep their previous values.
         */
        boolean updateFromTelephonyManager(TelephonyManager telephonyManager, NetworkCapabilities networkCapabilities) {
            String operatorName = telephonyManager.getNetworkOperatorName();
            operatorName = StringUtils.emptyToNull(operatorName);
            // `^ true` negates the equality, so updated is true whenever the new name differs from
            // the stored one, including null against non-null.
            boolean updated = Objects.equals(operatorName, this.operatorName) ^ true;
            this.operatorName = operatorName;

            String networkCountryIso = telephonyManager.getNetworkCountryIso();
            networkCountryIso = StringUtils.emptyToNull(networkCountryIso);
            updated = updated || !Objects.equals(networkCountryIso, this.networkCountryCode);
            this.networkCountryCode = networkCountryIso;

            String simCountryIso = telephonyManager.getSimCountryIso();
            simCountryIso = StringUtils.emptyToNull(simCountryIso);
            updated = updated || !Objects.equals(simCountryIso, this.simCountryCode);
            this.simCountryCode = simCountryIso;

            // The previous codes are saved because updateOperatorCodes writes the fields directly
            // and returns nothing. Comparing before and after is how a change is detected here.
            String prevMcc = this.mobileCountryCode;
            String prevMnc = this.mobileNetworkCode;
            String oldNetworkOperator = telephonyManager.getNetworkOperator();
            this.updateOperatorCodes(oldNetworkOperator);
            updated = updated || !Objects.equals(prevMcc, this.mobileCountryCode);
            updated = updated || !Objects.equals(prevMnc, this.mobileNetworkCode);

            if (networkCapabilities != null) {
                if (Build.VERSION.SDK_INT >= 28) {
                    // On API 28+, roaming means the network passed in lacks
                    // NET_CAPABILITY_NOT_ROAMING. This can overwrite a value set by service-state
                    // or display-info events.
                    boolean isRoaming = !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_ROAMING);
                    updated = updated || isRoaming != this.isRoaming;
                    this.isRoaming = isRoaming;
                }

                int linkUpstreamBandwidthKbps = networkCapabilities.getLinkUpstreamBandwidthKbps();
                updated = updated || linkUpstreamBandwidthKbps != this.linkUpstreamBandwidthKbps;
                this.linkUpstreamBandwidthKbps = linkUpstreamBandwidthKbps;
                int linkDownstreamBandwidthKbps = networkCapabilities.getLinkDownstreamBandwidthKbps();
                updated = updated || linkDownstreamBandwidthKbps != this.linkDownstreamBandwidthKbps;
                this.linkDownstreamBandwidthKbps = linkDownstreamBandwidthKbps;
                // Requires INTERNET and, on API 23+, VALIDATED as well; see hasInternetCapability.
                boolean hasInternet = hasInternetCapability(networkCapabilities);
                updated = updated || hasInternet != this.internetConnectionAvailable;
                this.internetConnectionAvailable = hasInternet;
            }

            return updated;
        }

        public int getSubscriptionId() {
            return this.subscriptionId;
        }

        @NonNull
        public NetworkType getNetworkType() {
            return this.networkType;
        }

        @NonNull
        public VoiceServiceState getVoiceServiceState() {
            return this.voiceServiceState;
        }

        @NonNull
        public DataConnectionState getDataConnectionState() {
            return this.dataConnectionState;
        }

        /**
         * Null before any update has set a name.
         */
        public String getOperatorName() {
            return this.operatorName;
        }

        public boolean getIsRoaming() {
            return this.isRoaming;
        }

        @Nullable
        public String getMobileCountryCode() {
            return this.mobileCountryCode;
        }

        @Nullable
        public String getMobileNetworkCode() {
            return this.mobileNetworkCode;
        }

        @Nullable
        public String getNetworkCountryCode() {
            return this.networkCountryCode;
        }

        @Nullable
        public String getSimCountryCode() {
            return this.simCountryCode;
        }

        public int getLinkUpstreamBandwidthKbps() {
            return this.linkUpstreamBandwidthKbps;
        }

        public int getLinkDownstreamBandwidthKbps() {
            return this.linkDownstreamBandwidthKbps;
        }

        public boolean isInternetConnectionAvailable() {
            return this.internetConnectionAvailable;
        }

        /**
         * Null until the first signal-strength event for this subscription.
         */
        public SignalStrength getSignalStrength() {
            return this.signalStrength;
        }

        /**
         * Builds a map of the current CellularInfo properties
         *
         * @param optimizedMap Indicates if a memory-optimized ArrayMap should be used
         * @return Returns a map of the current CellularInfo properties
         */
        @NonNull
        public Map<String, Object> toMap(boolean optimizedMap) {
            // Always holds 14 entries. String fields go through nullToEmpty, and the three state
            // enums are stored as their toString text. signal_strength stores the enum object
            // itself, which is null before the first reading.
            Map<String, Object> map;
            if (optimizedMap) {
                map = new ArrayMap<>(14);
            } else {
                map = new HashMap<>(14);
            }

            map.put("subscription_id", this.subscriptionId);
            map.put("network_type", this.networkType.toString());
            map.put("voice_service_state", this.voiceServiceState.toString());
            map.put("data_connection_state", this.dataConnectionState.toString());
            map.put("operator", StringUtils.nullToEmpty(this.operatorName));
            map.put("is_roaming", this.isRoaming);
            map.put("mcc", StringUtils.nullToEmpty(this.mobileCountryCode));
            map.put("mnc", StringUtils.nullToEmpty(this.mobileNetworkCode));
            map.put("ncc", StringUtils.nullToEmpty(this.networkCountryCode));
            map.put("scc", StringUtils.nullToEmpty(this.simCountryCode));
            map.put("link_up_kbps", this.linkUpstreamBandwidthKbps);
            map.put("link_down_kbps", this.linkDownstreamBandwidthKbps);
            map.put("is_internet_connection_available", this.internetConnectionAvailable);
            map.put("signal_strength", this.signalStrength);
            return map;
        }

    }

    /**
     * Every method has an empty default body, so implementers override only the events they need.
     */
    public interface TelephonyListener {
        /**
         * Fired for each platform subscription-list change, before the per-subscription events
         * that dispatchSubscriptionDiffs produces.
         */
        default void onSubscriptionsChanged() {
        }

        /**
         * Invoked whenever a specific subscription is added, removed, or changed.
         */
        default void onSubscriptionChanged(@NonNull SubscriptionChangeType type, @NonNull SubscriptionSnapshot snapshot) {
        }

        /**
         * ci is the live shared instance that later events update in place; call duplicate() to
         * keep its values. wallTime is the callback time from TimeUtils, except for signal events
         * on API 30+, which use the reading's own timestamp.
         */
        default void onCellularInfoChanged(long wallTime, @NonNull CellularInfo ci) {
        }
    }

    public enum SubscriptionChangeType {
        ADDED,
        REMOVED,
        CHANGED
    }

    /**
     * Immutable carrier name and MCC/MNC for one subscription, built by
     * buildSubscriptionSnapshots. isSameSubscription compares them field by field to detect
     * CHANGED. Fields are null when the values were unavailable, and always below API 24.
     */
    public static final class SubscriptionSnapshot {
        private final int subscriptionId;
        private final String carrierName;
        private final String mobileCountryCode;
        private final String mobileNetworkCode;

        SubscriptionSnapshot(int subscriptionId, String carrierName, String mcc, String mnc) {
            this.subscriptionId = subscriptionId;
            this.carrierName = carrierName;
            this.mobileCountryCode = mcc;
            this.mobileNetworkCode = mnc;
        }

        public int getSubscriptionId() {
            return this.subscriptionId;
        }

        @Nullable
        public String getCarrierName() {
            return this.carrierName;
        }

        @Nullable
        public String getMobileCountryCode() {
            return this.mobileCountryCode;
        }

        @Nullable
        public String getMobileNetworkCode() {
            return this.mobileNetworkCode;
        }

        /**
         * Builds a map of the current SubscriptionSnapshot properties
         *
         * @param optimizedMap Indicates if a memory-optimized ArrayMap should be used
         * @return Returns a map of the current SubscriptionSnapshot properties
         */
        @NonNull
        public Map<String, Object> toMap(boolean optimizedMap) {
            // Null fields are omitted, so the map holds between one and four entries;
            // subscription_id is always present.
            Map<String, Object> map;
            if (optimizedMap) {
                map = new ArrayMap<>(4);
            } else {
                map = new HashMap<>(4);
            }

            map.put("subscription_id", this.subscriptionId);
            if (this.carrierName != null) {
                map.put("carrier_name", this.carrierName);
            }

            if (this.mobileCountryCode != null) {
                map.put("mcc", this.mobileCountryCode);
            }

            if (this.mobileNetworkCode != null) {
                map.put("mnc", this.mobileNetworkCode);
            }

            return map;
        }
    }

    /**
     * fromIntValue compares the integer values with type codes passed in by platform callbacks. No
     * constant uses 19, so that code and any other unlisted one map to UNKNOWN.
     */
    @SuppressWarnings("SpellCheckingInspection")
    public enum NetworkType {
        UNKNOWN(0, "unknown"),
        GPRS(1, "GPRS"),
        EDGE(2, "EDGE"),
        UMTS(3, "UMTS"),
        CDMA(4, "CDMA"),
        EVDO_0(5, "EVDO rev0"),
        EVDO_A(6, "EVDO revA"),
        ONE_X_RTT(7, "1xRTT"),
        HSDPA(8, "HSDPA"),
        HSUPA(9, "HSUPA"),
        HSPA(10, "HSPA"),
        IDEN(11, "iDen"),
        EVDO_revB(12, "EVDO revB"),
        LTE(13, "LTE"),
        EHRPD(14, "eHRPD"),
        HSPAP(15, "HSPA+"),
        GSM(16, "GSM"),
        TD_SCDMA(17, "TD-SCDMA"),
        IWLAN(18, "IWLAN"),
        NR(20, "5G NR");

        private final int value;
        private final String name;

        NetworkType(int value, String name) {
            this.value = value;
            this.name = name;
        }

        /**
         * Linear scan over all constants that never returns null. For example, 13 returns LTE and
         * 99 returns UNKNOWN.
         */
        @NonNull
        public static NetworkType fromIntValue(int value) {
            NetworkType[] types = values();

            for (NetworkType dataActivity : types) {
                if (dataActivity.value == value) {
                    return dataActivity;
                }
            }

            return UNKNOWN;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Returns the display text, for example "5G NR" for NR, rather than the constant name.
         * CellularInfo.toMap writes this text.
         */
        public String toString() {
            return this.name;
        }
    }

    /**
     * No constant has the value 4, so fromIntValue returns the caller's default for it.
     */
    public enum DataConnectionState {
        Unknown(-1),
        Disconnected(0),
        Connecting(1),
        Connected(2),
        Suspended(3),
        HandoverInProgress(5);

        private final int value;

        DataConnectionState(int value) {
            this.value = value;
        }

        /**
         * Returns defaultValue, which may be null, when nothing matches. CellularInfo passes
         * Unknown, so its field never becomes null.
         */
        @Nullable
        public static DataConnectionState fromIntValue(int value, @Nullable DataConnectionState defaultValue) {
            DataConnectionState[] states = values();

            for (DataConnectionState dataState : states) {
                if (dataState.value == value) {
                    return dataState;
                }
            }

            return defaultValue;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Returns the lower-cased constant name, for example "connected"; HandoverInProgress
         * becomes "handover".
         */
        @NonNull
        public String toString() {
            return this == HandoverInProgress ? "handover" : this.name().toLowerCase();
        }
    }

    public enum VoiceServiceState {
        Unknown(-1),
        InService(0),
        OutOfService(1),
        EmergencyOnly(2),
        PowerOff(3);

        private final int value;

        VoiceServiceState(int value) {
            this.value = value;
        }

        @Nullable
        public static VoiceServiceState fromIntValue(int value, @Nullable VoiceServiceState defaultValue) {
            VoiceServiceState[] states = values();

            for (VoiceServiceState serviceState : states) {
                if (serviceState.value == value) {
                    return serviceState;
                }
            }

            return defaultValue;
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Returns snake_case text, and Unknown falls to the default branch; toMap writes this
         * text.
         */
        @NonNull
        public String toString() {
            switch (this) {
                case InService:
                    return "in_service";
                case OutOfService:
                    return "out_of_service";
                case EmergencyOnly:
                    return "emergency_only";
                case PowerOff:
                    return "power_off";
                default:
                    return "unknown";
            }
        }
    }

    public enum SignalStrength {
        None(0),
        Poor(1),
        Moderate(2),
        Good(3),
        Great(4);

        private final int value;

        SignalStrength(int value) {
            this.value = value;
        }

        /**
         * Values 0 to 4 map to their constant; anything else, including negatives, gives None. For
         * example, fromIntValue(7) returns None.
         */
        public static SignalStrength fromIntValue(int value) {
            if (value == 0) {
                return None;
            } else if (value == 1) {
                return Poor;
            } else if (value == 2) {
                return Moderate;
            } else if (value == 3) {
                return Good;
            } else {
                return value == 4 ? Great : None;
            }
        }

        public int getValue() {
            return this.value;
        }

        /**
         * Returns lower-case text, with None and any unmatched case giving "none".
         */
        @NonNull
        public String toString() {
            switch (this) {
                case Poor:
                    return "poor";
                case Moderate:
                    return "moderate";
                case Good:
                    return "good";
                case Great:
                    return "great";
                default:
                    return "none";
            }
        }
    }

    /**
     * Volatile, so the double-checked lock in getInstance hands out only a fully constructed
     * instance.
     */
    private static volatile JalvibexTrackerTelephony instance;
    /**
     * Guards the lazy creation of telephonyManager and subscriptionManager and the
     * per-subscription manager cache.
     */
    private final Object lock = new Object();
    private final Map<Integer, TelephonyManager> telephonyManagersBySubscription = new HashMap<>();
    /**
     * A concurrent map, so notifyCellularInfoChanged can read it without locking. Creation below
     * API 24 also synchronizes on this map object.
     */
    private final Map<Integer, CellularInfo> cellularInfos = new ConcurrentHashMap<>();
    /**
     * Holds the listener registered earlier for each id, so the same instance can be passed to
     * listen with 0 to unregister it.
     */
    private final Map<Integer, PhoneStateListener> legacyListeners = new HashMap<>();
    private final Map<Integer, TelephonyCallback> telephonyCallbacks = new HashMap<>();
    private final Executor executor;
    private final JalvibexTrackerConnectivity.ConnectivityListener connectivityListener;
    private volatile TelephonyManager telephonyManager;
    private volatile SubscriptionManager subscriptionManager;
    /**
     * Set when the phone-state permission was missing during registration.
     * retryPendingSubscriptionCallbacks checks and clears it on activity RESUMED events.
     */
    private volatile boolean pendingSubscriptionCallbacks = false;
    /**
     * The last subscription set seen by dispatchSubscriptionDiffs, guarded by its own monitor. It
     * is empty until the first diff, so that diff reports every active subscription as ADDED.
     */
    private final Map<Integer, SubscriptionSnapshot> lastSubscriptions = new HashMap<>();
    /**
     * Fixed at construction by the feature check. When false, getTelephonyManager and
     * getTelephonyManagerForSubscription return null and startListeningActiveSubscriptions does
     * nothing.
     */
    private final boolean telephonyAvailable;
    private final boolean subscriptionAvailable;

    public boolean telephonyServicesAvailable() {
        return this.telephonyAvailable;
    }

    public boolean subscriptionServicesAvailable() {
        return this.subscriptionAvailable;
    }

    /**
     * On API 29+, scans slots 0 to count-1 and collects the first subscription id of each slot
     * that has one; the count is getActiveModemCount on API 30+ and 8 otherwise. API 24–28 returns
     * only the default subscription id. Below 24 the result is the placeholder -1, which most
     * callers skip. For example, two modems with a SIM only in the second slot give a one-element
     * list.
     */
    @NonNull
    public List<Integer> getActiveSubscriptionIds() {
        // The slot-scan bound used when the modem count cannot be read: below API 30, or with no
        // TelephonyManager.
        int activeModemCount = 8;
        if (Build.VERSION.SDK_INT >= 30) {
            TelephonyManager manager = this.getTelephonyManager();
            if (manager != null) {
                activeModemCount = manager.getActiveModemCount();
            }
        }

        List<Integer> result = new ArrayList<>(activeModemCount);

        try {
            if (Build.VERSION.SDK_INT >= 29) {
                SubscriptionManager manager = getSubscriptionManager();
                if (manager != null) {
                    for (int slotIndex = 0; slotIndex < activeModemCount; ++slotIndex) {
                        int subscriptionId = -1;
                        if (Build.VERSION.SDK_INT >= 34) {
                            //noinspection MissingPermission
                            subscriptionId = SubscriptionManager.getSubscriptionId(slotIndex);
                        } else {
                            //noinspection MissingPermission
                            int[] subscriptionIds = manager.getSubscriptionIds(slotIndex);
                            // A null or empty array means the slot has no subscription. The id
                            // stays -1 and the slot is skipped.
                            if (subscriptionIds != null && subscriptionIds.length > 0)
                                subscriptionId = subscriptionIds[0];
                        }

                        if (subscriptionId != -1) {
                            result.add(subscriptionId);
                        }
                    }
                    return result;
                } else {
                    // A missing SubscriptionManager on API 29+ gives an empty immutable list, not
                    // a list holding -1.
                    return Collections.emptyList();
                }
            } else if (Build.VERSION.SDK_INT >= 24) {
                result.add(SubscriptionManager.getDefaultSubscriptionId());
            } else {
                result.add(-1);
            }
        } catch (SecurityException exception) {
            JalvibexLogger.e("JalvibexTrackerTelephonySubscription",
                    "Failed to query active subscription IDs: security exception", exception);
            result.clear();
        } catch (Throwable throwable) {
            JalvibexLogger.e("JalvibexTrackerTelephonySubscription",
                    "Failed to query active subscription IDs", throwable);
        }

        return result;
    }

    /**
     * Returns the single shared instance for the id, creating it on first use. API 24+ relies on
     * ConcurrentHashMap.computeIfAbsent being atomic. Older versions recheck under the map's
     * monitor, so two threads cannot each insert their own instance.
     */
    CellularInfo getOrCreateCellularInfo(int subscriptionId) {
        CellularInfo info;
        if (Build.VERSION.SDK_INT >= 24) {
            info = this.cellularInfos.computeIfAbsent(subscriptionId, CellularInfo::new);
        } else {
            info = this.cellularInfos.get(subscriptionId);
            if (info == null) {
                synchronized (this.cellularInfos) {
                    info = this.cellularInfos.get(subscriptionId);
                    if (info == null) {
                        info = new CellularInfo(subscriptionId);
                        this.cellularInfos.put(subscriptionId, info);
                    }
                }
            }

        }

        return info;
    }

    /**
     * The callback receives the live instances while the map's monitor is held. Iterating the
     * concurrent map does not fail if entries are added meanwhile.
     */
    public void enumerateCellularInfoEntries(@Nullable Callback1<CellularInfo> infoCallback) {
        if (infoCallback != null) {
            synchronized (this.cellularInfos) {
                for (CellularInfo info : this.cellularInfos.values()) {
                    infoCallback.run(info);
                }
            }

        }
    }

    /**
     * Does nothing when there are no listeners or the id has no CellularInfo. Plain listeners are
     * called before bound ones, all with the same live instance.
     */
    void notifyCellularInfoChanged(long wallTime, int subscriptionId) {
        if (this.hasListeners() || this.hasBoundListeners()) {
            CellularInfo cellularInfo = this.cellularInfos.get(subscriptionId);
            if (cellularInfo != null) {
                for (TelephonyListener listener : this.getListeners()) {
                    listener.onCellularInfoChanged(wallTime, cellularInfo);
                }

                for (TelephonyListener boundListener : this.getBoundListeners()) {
                    boundListener.onCellularInfoChanged(wallTime, cellularInfo);
                }

            }
        }
    }

    /**
     * Private, so construction happens only through getInstance. The final availability flags and
     * the executor are assigned before the calls that read them. Initial values are loaded before
     * listening starts, so the first events compare against real state.
     */
    private JalvibexTrackerTelephony() {
        super();
        // Reacts only to cellular networks. It tries to resolve the network's subscription (API
        // 30+) and refresh just that CellularInfo. If no id resolves, or an exception escapes
        // before updatedAnyData is cleared, the finally block refreshes every active subscription.
        // A known id without a TelephonyManager also triggers the full refresh, called directly.
        this.connectivityListener = new JalvibexTrackerConnectivity.ConnectivityListener() {
            @Override
            public void onNetworkChanged(Network network, JalvibexTrackerConnectivity.NetworkInfo networkInfo) {
                NetworkCapabilities networkCapabilities = networkInfo.getNetworkCapabilities();
                if (networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                    long wallTime = TimeUtils.monotonicWallTimeMillis();
                    // falls back to updating every active subscription unless a specific one was resolved
                    boolean updatedAnyData = true;

                    try {
                        int subscriptionId = JalvibexTrackerTelephony.this.getSubscriptionIdFromNetwork(networkCapabilities);
                        // Returning here still runs the finally block with updatedAnyData true, so
                        // an unresolved subscription gets the full refresh.
                        if (subscriptionId == -1) {
                            return;
                        }

                        TelephonyManager telephonyManager =
                                JalvibexTrackerTelephony.this.getTelephonyManagerForSubscription(subscriptionId);
                        // From here on the finally block does nothing; the refresh happens either
                        // for the single subscription or through the explicit call below.
                        updatedAnyData = false;
                        if (telephonyManager == null) {
                            JalvibexTrackerTelephony.this.updateCellularInfos(wallTime, networkCapabilities);
                            return;
                        }

                        CellularInfo cellularInfo = JalvibexTrackerTelephony.this.getOrCreateCellularInfo(subscriptionId);
                        if (cellularInfo.updateFromTelephonyManager(telephonyManager, networkCapabilities)) {
                            JalvibexTrackerTelephony.this.notifyCellularInfoChanged(wallTime, subscriptionId);
                        }
                    } finally {
                        if (updatedAnyData) {
                            JalvibexTrackerTelephony.this.updateCellularInfos(wallTime, networkCapabilities);
                        }

                    }

                }
            }
        };
        this.telephonyAvailable = this.checkFeature("android.hardware.telephony");
        if (Build.VERSION.SDK_INT >= 33) {
            // API 33+ has a separate feature flag for subscriptions. Earlier versions assume
            // subscription support whenever telephony is present.
            this.subscriptionAvailable = this.checkFeature("android.hardware.telephony.subscription");
        } else {
            this.subscriptionAvailable = this.telephonyAvailable;
        }

        // Executor backed by the work handler. It delivers TelephonyCallback events and, on API
        // 30+, subscription-change callbacks.
        this.executor = JalvibexHandlers.getExecutorForHandler(this.workHandler);
        this.initializeCellularInfo();
        this.registerSubscriptionCallbacks();
        this.startListeningActiveSubscriptions();
        // A later RESUMED activity event can retry the subscription callbacks once permission is
        // granted. The connectivity listener is added last.
        JalvibexTrackerActivity.getInstance().addListener(this::onActivityEvent);
        JalvibexTrackerConnectivity.getInstance().addListener(this.connectivityListener);
    }

    /**
     * Creates the singleton lazily with double-checked locking on the class. The volatile field
     * lets the unlocked first check see only a fully built object.
     */
    @NonNull
    public static JalvibexTrackerTelephony getInstance() {
        if (instance == null) {
            synchronized (JalvibexTrackerTelephony.class) {
                if (instance == null) {
                    instance = new JalvibexTrackerTelephony();
                }
            }
        }

        return instance;
    }

    /**
     * Below API 24 the default manager is returned for every id. On 24+ one manager per id is
     * created and cached under the lock. A null result or a failure from createForSubscriptionId
     * is not cached, so the next call tries again.
     */
    private TelephonyManager getTelephonyManagerForSubscription(int subscriptionId) {
        if (!this.telephonyAvailable) {
            return null;
        }

        if (Build.VERSION.SDK_INT < 24) {
            return this.getTelephonyManager();
        } else {
            TelephonyManager result;
            synchronized (this.lock) {
                TelephonyManager subscriptionManager = this.telephonyManagersBySubscription.get(subscriptionId);
                if (subscriptionManager == null) {
                    TelephonyManager telephonyManager = this.getTelephonyManager();
                    if (telephonyManager == null) {
                        return null;
                    }

                    try {
                        //noinspection MissingPermission
                        result = telephonyManager.createForSubscriptionId(subscriptionId);
                        if (result != null) {
                            this.telephonyManagersBySubscription.put(subscriptionId, result);
                        }
                    } catch (Throwable exception) {
                        JalvibexLogger.e("JalvibexTrackerTelephonySubscription",
                                "Failed to obtain TelephonyManager for subscription id=" + subscriptionId,
                                exception);
                        return null;
                    }
                } else {
                    return subscriptionManager;
                }
            }

            return result;
        }
    }

    /**
     * Fetches the system TelephonyManager lazily with double-checked locking on the volatile
     * field. A null context or a failure returns null without caching, so later calls retry.
     */
    private TelephonyManager getTelephonyManager() {
        if (!this.telephonyAvailable) {
            return null;
        }

        if (this.telephonyManager != null) {
            return this.telephonyManager;
        }

        synchronized (this.lock) {
            if (this.telephonyManager == null) {
                Context context = this.getContext();
                if (context == null) {
                    JalvibexLogger.w("JalvibexTrackerTelephonySubscription", "getTelephonyManager: context is null");
                    return null;
                }

                try {
                    this.telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                    return this.telephonyManager;
                } catch (Throwable exception) {
                    JalvibexLogger.e("JalvibexTrackerTelephonySubscription", "Failed to obtain TelephonyManager", exception);
                    return null;
                }
            } else {
                return this.telephonyManager;
            }
        }
    }

    /**
     * Returns null when subscription support is absent or below API 22. The context is read before
     * taking the lock, and the field is checked again inside it. After a failed lookup the field
     * stays null and the next call retries.
     */
    private SubscriptionManager getSubscriptionManager() {
        if (!this.subscriptionAvailable) {
            return null;
        }

        if (Build.VERSION.SDK_INT < 22) {
            return null;
        }

        if (this.subscriptionManager != null) {
            return this.subscriptionManager;
        }

        Context context = this.getContext();
        if (context == null) {
            JalvibexLogger.w("JalvibexTrackerTelephonySubscription", "getSubscriptionManager: context is null");
            return null;
        }

        synchronized (this.lock) {
            if (this.subscriptionManager != null) {
                return this.subscriptionManager;
            }

            try {
                this.subscriptionManager = (SubscriptionManager)
                        context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            } catch (Throwable exception) {
                JalvibexLogger.e("JalvibexTrackerTelephonySubscription", "Failed to obtain SubscriptionManager", exception);
            }

            return this.subscriptionManager;
        }
    }

    /**
     * On API 34+ the basic phone-state permission is enough. Otherwise, or if that is not granted,
     * READ_PHONE_STATE decides. No context means false.
     */
    private boolean hasPhoneStatePermission() {
        Context context = this.getContext();
        if (context == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= 34 &&
                PermissionUtils.isPermissionGranted(context, "android.permission.READ_BASIC_PHONE_STATE")) {
            return true;
        }

        return PermissionUtils.isPermissionGranted(context, "android.permission.READ_PHONE_STATE");
    }

    /**
     * Without permission this only sets the pending flag, and retryPendingSubscriptionCallbacks
     * calls it again later. Each call that gets past the checks creates a new forwarder.
     */
    private void registerSubscriptionCallbacks() {
        if (Build.VERSION.SDK_INT < 22) {
            return;
        }

        if (!this.hasPhoneStatePermission()) {
            JalvibexLogger.d("JalvibexTrackerTelephonySubscription",
                    "registerSubscriptionCallbacks: phone-state permission not granted, subscription callbacks will be disabled");
            this.pendingSubscriptionCallbacks = true;
            return;
        }

        SubscriptionManager manager = getSubscriptionManager();
        if (manager == null) {
            return;
        }

        try {
            if (Build.VERSION.SDK_INT >= 30) {
                manager.addOnSubscriptionsChangedListener(
                        this.executor,
                        SubscriptionsChangedForwarder.create(this)
                );
            } else {
                // Below API 30 the listener is added from a task posted to the work handler.
                // Failures there are caught inside the task, because the outer try has returned by
                // the time it runs.
                this.workHandler.post(() -> {
                    try {
                        manager.addOnSubscriptionsChangedListener(SubscriptionsChangedForwarder.create(this));
                    } catch (SecurityException exception) {
                        JalvibexLogger.e("JalvibexTrackerTelephonySubscription",
                                "Failed to register legacy subscription listener: security exception", exception);
                    } catch (Throwable exception) {
                        JalvibexLogger.e("JalvibexTrackerTelephonySubscription",
                                "Failed to register legacy subscription listener", exception);
                    }
                });
            }
        } catch (SecurityException exception) {
            JalvibexLogger.e("JalvibexTrackerTelephonySubscription",
                    "Failed to register subscription callbacks: security exception", exception);
        } catch (Throwable exception) {
            JalvibexLogger.e("JalvibexTrackerTelephonySubscription",
                    "Failed to register subscription callbacks", exception);
        }
    }

    /**
     * Posts the work, so the slot scan and listener registration run later on the work handler
     * rather than during construction. Placeholder -1 ids are skipped.
     */
    private synchronized void startListeningActiveSubscriptions() {
        if (!this.telephonyAvailable) {
            return;
        }

        this.workHandler.post(() -> {
            List<Integer> activePhoneStates = JalvibexTrackerTelephony.getInstance().getActiveSubscriptionIds();
            for (Integer subscriptionId : activePhoneStates) {
                if (subscriptionId != null && subscriptionId != -1) {
                    this.setPhoneStateListening(subscriptionId, true);
                }
            }
        });
    }

    /**
     * API 31+ uses TelephonyCallback. Older versions use the cached PhoneStateListener with an
     * event mask; the larger mask applies only on API 30 with phone-state permission. Once a
     * manager is found, the listener is unregistered first, so enabling twice leaves one
     * registration.
     */
    private void setPhoneStateListening(int subscriptionId, boolean enable) {
        if (Build.VERSION.SDK_INT >= 31) {
            this.setTelephonyCallbackListening(subscriptionId, enable);
        } else {
            int eventFlags = 321;
            if (Build.VERSION.SDK_INT == 30 && this.hasPhoneStatePermission()) {
                eventFlags = 1048897;
            }

            TelephonyManager telephonyManager = this.getTelephonyManagerForSubscription(subscriptionId);
            if (telephonyManager == null) {
                return;
            }

            //noinspection deprecation
            PhoneStateListener phoneStateListener = this.getLegacyPhoneStateListener(subscriptionId);

            try {
                telephonyManager.listen(phoneStateListener, 0);
                if (enable) {
                    telephonyManager.listen(phoneStateListener, eventFlags);
                } else {
                    // Disabling forgets the cached listener, so a later enable creates a fresh
                    // one.
                    this.legacyListeners.remove(subscriptionId);
                }
            } catch (Throwable exception) {
                JalvibexLogger.e("JalvibexTrackerTelephonySubscription",
                        "Failed to register phone state listener", exception);
            }

        }
    }

    /**
     * Unregisters before registering, so repeated enables leave one registration. An unregister
     * failure is logged and registration still proceeds. The callback instance is cached per id
     * and reused.
     */
    private void setTelephonyCallbackListening(int subscriptionId, boolean enable) {
        TelephonyManager telephonyManager = this.getTelephonyManagerForSubscription(subscriptionId);
        if (telephonyManager == null) {
            return;
        }

        TelephonyCallback telephonyCallback = this.getTelephonyCallback(subscriptionId);

        try {
            telephonyManager.unregisterTelephonyCallback(telephonyCallback);
        } catch (Throwable exception) {
            JalvibexLogger.e("JalvibexTrackerTelephonySubscription",
                    "Failed to unregister telephony callback", exception);
        }

        if (enable) {
            try {
                telephonyManager.registerTelephonyCallback(this.executor, telephonyCallback);
            } catch (Throwable exception) {
                JalvibexLogger.e("JalvibexTrackerTelephonySubscription",
                        "Failed to register phone state listener", exception);
            }
        }
    }

    /**
     * Fills one CellularInfo per active subscription from its TelephonyManager, without network
     * capabilities. Bandwidth and internet fields keep their defaults until a connectivity event
     * arrives. The change result is ignored and no listener is notified.
     */
    private void initializeCellularInfo() {
        List<Integer> allSubscriptions = this.getActiveSubscriptionIds();
        for (Integer subscriptionId : allSubscriptions) {
            if (subscriptionId != null && subscriptionId != -1) {
                TelephonyManager telephonyManager = this.getTelephonyManagerForSubscription(subscriptionId);
                if (telephonyManager == null) {
                    continue;
                }

                CellularInfo cellularInfo = this.getOrCreateCellularInfo(subscriptionId);
                cellularInfo.updateFromTelephonyManager(telephonyManager, null);
            }
        }

    }

    /**
     * Only RESUMED triggers the permission retry; other activity events are ignored.
     */
    private void onActivityEvent(JalvibexTrackerActivity.EventType event, Activity current, Bundle bundle) {
        if (event == JalvibexTrackerActivity.EventType.RESUMED) {
            this.retryPendingSubscriptionCallbacks();
        }

    }

    /**
     * Clears the flag before re-registering, so another RESUMED does not register again. While
     * permission is still missing, the flag stays set and each RESUMED checks again.
     */
    private void retryPendingSubscriptionCallbacks() {
        if (this.pendingSubscriptionCallbacks && this.hasPhoneStatePermission()) {
            JalvibexLogger.d("JalvibexTrackerTelephonySubscription",
                    "Permission granted, registering subscription callbacks");
            this.pendingSubscriptionCallbacks = false;
            this.registerSubscriptionCallbacks();
        }
    }

    /**
     * Called through the forwarder. With no listeners nothing runs, including the diff, so
     * lastSubscriptions and per-subscription listening are not updated for that change.
     */
    private void notifySubscriptionsChanged() {
        if (this.hasListeners() || this.hasBoundListeners()) {
            for (TelephonyListener listener : this.getListeners()) {
                listener.onSubscriptionsChanged();
            }

            for (TelephonyListener boundListener : this.getBoundListeners()) {
                boundListener.onSubscriptionsChanged();
            }

            this.dispatchSubscriptionDiffs();
        }
    }

    /**
     * For example, previous ids {1, 2} and current ids {2, 3}: 3 is reported ADDED and starts
     * listening. 2 is reported CHANGED only if carrier, MCC or MNC differ. 1 is reported REMOVED
     * and stops listening. The lock is held only to copy the old set and to replace it at the end.
     */
    private void dispatchSubscriptionDiffs() {
        Map<Integer, SubscriptionSnapshot> previousSnapshots;
        synchronized (this.lastSubscriptions) {
            previousSnapshots = new HashMap<>(this.lastSubscriptions);
        }

        Map<Integer, SubscriptionSnapshot> currentSnapshots = this.buildSubscriptionSnapshots();

        for (Map.Entry<Integer, SubscriptionSnapshot> entry : currentSnapshots.entrySet()) {
            int subscriptionId = entry.getKey();
            SubscriptionSnapshot currentSnapshot = entry.getValue();
            SubscriptionSnapshot previousSnapshot = previousSnapshots.get(subscriptionId);

            if (previousSnapshot == null) {
                // subscription is added
                this.setPhoneStateListening(subscriptionId, true);
                this.notifySubscriptionChanged(SubscriptionChangeType.ADDED, currentSnapshot);
                continue;
            }
            if (!this.isSameSubscription(previousSnapshot, currentSnapshot)) {
                this.notifySubscriptionChanged(SubscriptionChangeType.CHANGED, currentSnapshot);
            }
        }

        for (Map.Entry<Integer, SubscriptionSnapshot> previous : previousSnapshots.entrySet()) {
            int subscriptionId = previous.getKey();
            if (!currentSnapshots.containsKey(subscriptionId)) {
                this.notifySubscriptionChanged(SubscriptionChangeType.REMOVED, previous.getValue());
                // Listeners receive REMOVED before listening for that id stops.
                this.setPhoneStateListening(subscriptionId, false);
            }
        }

        synchronized (this.lastSubscriptions) {
            this.lastSubscriptions.clear();
            this.lastSubscriptions.putAll(currentSnapshots);
        }

    }

    private void notifySubscriptionChanged(SubscriptionChangeType changeType, SubscriptionSnapshot snapshot) {
        if (this.hasListeners() || this.hasBoundListeners()) {
            for (TelephonyListener listener : this.getListeners()) {
                listener.onSubscriptionChanged(changeType, snapshot);
            }

            for (TelephonyListener boundListener : this.getBoundListeners()) {
                boundListener.onSubscriptionChanged(changeType, snapshot);
            }

        }
    }

    /**
     * Null-safe equality of id, carrier name, MCC and MNC, done here because SubscriptionSnapshot
     * defines no equals.
     */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    private boolean isSameSubscription(SubscriptionSnapshot lhs, SubscriptionSnapshot rhs) {
        if (lhs.getSubscriptionId() != rhs.getSubscriptionId()) {
            return false;
        }

        if (!Objects.equals(lhs.getCarrierName(), rhs.getCarrierName())) {
            return false;
        }

        if (!Objects.equals(lhs.getMobileCountryCode(), rhs.getMobileCountryCode())) {
            return false;
        }

        return Objects.equals(lhs.getMobileNetworkCode(), rhs.getMobileNetworkCode());
    }

    /**
     * Builds one snapshot per active id; a -1 id is not filtered here. Below API 24 only the id is
     * filled. Operator "310260" gives MCC "310" and MNC "260", while "310" gives MCC only with a
     * null MNC. A failed query keeps whatever was read before the exception.
     */
    private Map<Integer, SubscriptionSnapshot> buildSubscriptionSnapshots() {
        List<Integer> activeSubscriptions = this.getActiveSubscriptionIds();
        if (activeSubscriptions.isEmpty()) {
            return Collections.emptyMap();
        }

        Map<Integer, SubscriptionSnapshot> snapshots = new HashMap<>(activeSubscriptions.size());
        for (Integer subscription : activeSubscriptions) {
            int subscriptionId = subscription;
            String carrierValue = null;
            String mccValue = null;
            String mncValue = null;
            if (Build.VERSION.SDK_INT >= 24) {
                try {
                    TelephonyManager manager = this.getTelephonyManagerForSubscription(subscriptionId);
                    if (manager != null) {
                        String operatorName = manager.getNetworkOperatorName();
                        carrierValue = StringUtils.emptyToNull(operatorName);
                        String operatorCodes = manager.getNetworkOperator();
                        if (!StringUtils.isNullOrEmpty(operatorCodes) && operatorCodes.length() >= 3) {
                            mccValue = operatorCodes.substring(0, 3);
                            if (operatorCodes.length() > 3) {
                                mncValue = operatorCodes.substring(3);
                            }
                        }
                    }
                } catch (Throwable exception) {
                    JalvibexLogger.e("JalvibexTrackerTelephonySubscription",
                            "Failed to query subscription info for id=" + subscriptionId, exception);
                }
            }

            snapshots.put(subscriptionId,
                    new SubscriptionSnapshot(subscriptionId, carrierValue, mccValue, mncValue));

        }

        return snapshots;
    }

    /**
     * The cast holds because this method is the only place that puts into legacyListeners.
     */
    @SuppressWarnings("deprecation")
    private PhoneStateListener getLegacyPhoneStateListener(int subscriptionId) {
        // one listener per subscription is cached so it can be unregistered later
        LegacyPhoneStateListener listener = (LegacyPhoneStateListener) this.legacyListeners.get(subscriptionId);
        if (listener == null) {
            listener = new LegacyPhoneStateListener(subscriptionId, this);
            this.legacyListeners.put(subscriptionId, listener);
        }

        return listener;
    }

    /**
     * Same caching for the API 31+ callbacks. Entries are not removed here, so one instance is
     * reused across enable and disable.
     */
    private TelephonyCallback getTelephonyCallback(int subscriptionId) {
        TelephonyStateCallback callback = (TelephonyStateCallback) this.telephonyCallbacks.get(subscriptionId);
        if (callback == null) {
            callback = new TelephonyStateCallback(subscriptionId, this);
            this.telephonyCallbacks.put(subscriptionId, callback);
        }

        return callback;
    }

    /**
     * Null gives false. Below API 23 VALIDATED is not checked and INTERNET alone decides.
     */
    private static boolean hasInternetCapability(NetworkCapabilities networkCapabilities) {
        if (networkCapabilities == null) {
            return false;
        }

        boolean hasInternet = true;
        if (Build.VERSION.SDK_INT >= 23) {
            hasInternet = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }

        return hasInternet && networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Refreshes every active subscription against the same capabilities and notifies each one that
     * changed. A failure for one id is logged and the loop moves on to the next.
     */
    private void updateCellularInfos(long wallTime, NetworkCapabilities networkCapabilities) {
        List<Integer> activeSubscriptions = this.getActiveSubscriptionIds();
        if (activeSubscriptions.isEmpty()) {
            return;
        }

        for (Integer subscriptionId : activeSubscriptions) {
            if (subscriptionId != null && subscriptionId != -1) {
                TelephonyManager telephonyManager = this.getTelephonyManagerForSubscription(subscriptionId);
                if (telephonyManager != null) {
                    try {
                        CellularInfo cellularInfo = this.getOrCreateCellularInfo(subscriptionId);
                        if (cellularInfo.updateFromTelephonyManager(telephonyManager, networkCapabilities)) {
                            this.notifyCellularInfoChanged(wallTime, subscriptionId);
                        }
                    } catch (Throwable exception) {
                        JalvibexLogger.e("JalvibexTrackerTelephonySubscription",
                                "Failed to update cellular info for subscription id=" + subscriptionId, exception);
                    }
                }
            }
        }
    }

    /**
     * Only API 30+ is queried for a TelephonyNetworkSpecifier. -1 covers null input, older
     * versions, no specifier and any other specifier type.
     */
    private int getSubscriptionIdFromNetwork(NetworkCapabilities networkCapabilities) {
        if (networkCapabilities == null) {
            return -1;
        }

        if (Build.VERSION.SDK_INT < 30) {
            return -1;
        }

        NetworkSpecifier specifier = networkCapabilities.getNetworkSpecifier();
        if (specifier == null) {
            return -1;
        }

        if (specifier instanceof TelephonyNetworkSpecifier) {
            return ((TelephonyNetworkSpecifier) specifier).getSubscriptionId();
        }

        return -1;
    }

    /**
     * Used below API 31, one per subscription. It holds the tracker through a weak reference, and
     * each callback returns without effect once that reference is cleared.
     */
    @SuppressWarnings("deprecation")
    private static final class LegacyPhoneStateListener extends PhoneStateListener {
        private final int subscriptionId;
        private final WeakReference<JalvibexTrackerTelephony> trackerRef;

        public LegacyPhoneStateListener(int subscriptionId, JalvibexTrackerTelephony telephonyTracker) {
            this.subscriptionId = subscriptionId;
            this.trackerRef = new WeakReference<>(telephonyTracker);
        }

        private CellularInfo getCellularInfo() {
            JalvibexTrackerTelephony tracker = this.trackerRef.get();
            if (tracker == null) {
                return null;
            }

            return tracker.getOrCreateCellularInfo(this.subscriptionId);
        }

        @Override
        public void onSignalStrengthsChanged(android.telephony.SignalStrength signalStrength) {
            long wallTime = TimeUtils.monotonicWallTimeMillis();
            // On API 30+ a signal reading carries its own timestamp, converted to wall time by
            // TimeUtils. Otherwise the callback time is used.
            if (Build.VERSION.SDK_INT >= 30) {
                wallTime = TimeUtils.milliOffsetToWallTimeMillis(signalStrength.getTimestampMillis());
            }

            JalvibexTrackerTelephony tracker = this.trackerRef.get();
            if (tracker == null) {
                return;
            }

            CellularInfo cellularInfo = this.getCellularInfo();
            if (cellularInfo == null) {
                return;
            }

            if (cellularInfo.updateSignalStrength(signalStrength)) {
                tracker.notifyCellularInfoChanged(wallTime, this.subscriptionId);
            }
        }

        @Override
        public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
            long wallTime = TimeUtils.monotonicWallTimeMillis();
            JalvibexTrackerTelephony tracker = this.trackerRef.get();
            if (tracker == null) {
                return;
            }

            CellularInfo cellularInfo = this.getCellularInfo();
            if (cellularInfo == null) {
                return;
            }

            if (cellularInfo.updateDisplayInfo(telephonyDisplayInfo)) {
                tracker.notifyCellularInfoChanged(wallTime, this.subscriptionId);
            }
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            long wallTime = TimeUtils.monotonicWallTimeMillis();
            JalvibexTrackerTelephony tracker = this.trackerRef.get();
            if (tracker == null) {
                return;
            }

            CellularInfo cellularInfo = this.getCellularInfo();
            if (cellularInfo == null) {
                return;
            }

            if (cellularInfo.updateServiceState(serviceState)) {
                tracker.notifyCellularInfoChanged(wallTime, this.subscriptionId);
            }
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            long wallTime = TimeUtils.monotonicWallTimeMillis();
            JalvibexTrackerTelephony tracker = this.trackerRef.get();
            if (tracker == null) {
                return;
            }

            CellularInfo cellularInfo = this.getCellularInfo();
            if (cellularInfo == null) {
                return;
            }

            if (cellularInfo.updateDataConnectionState(state, networkType)) {
                tracker.notifyCellularInfoChanged(wallTime, this.subscriptionId);
            }
        }
    }

    /**
     * API 31+ counterpart of LegacyPhoneStateListener, registered with the work-handler executor.
     * It takes the CellularInfo straight from the tracker, which creates one if missing.
     */
    private static final class TelephonyStateCallback
            extends TelephonyCallback
            implements TelephonyCallback.DisplayInfoListener,
            TelephonyCallback.ServiceStateListener,
            TelephonyCallback.DataConnectionStateListener,
            TelephonyCallback.SignalStrengthsListener {
        private final int subscriptionId;
        private final WeakReference<JalvibexTrackerTelephony> trackerRef;

        public TelephonyStateCallback(int subscriptionId, JalvibexTrackerTelephony telephonyTracker) {
            this.subscriptionId = subscriptionId;
            this.trackerRef = new WeakReference<>(telephonyTracker);
        }

        @Override
        public void onDataConnectionStateChanged(int state, int networkType) {
            long wallTime = TimeUtils.monotonicWallTimeMillis();
            JalvibexTrackerTelephony tracker = this.trackerRef.get();
            if (tracker == null) {
                return;
            }

            CellularInfo cellularInfo = tracker.getOrCreateCellularInfo(this.subscriptionId);
            if (cellularInfo.updateDataConnectionState(state, networkType)) {
                tracker.notifyCellularInfoChanged(wallTime, this.subscriptionId);
            }
        }

        @Override
        public void onDisplayInfoChanged(TelephonyDisplayInfo telephonyDisplayInfo) {
            long wallTime = TimeUtils.monotonicWallTimeMillis();
            JalvibexTrackerTelephony tracker = this.trackerRef.get();
            if (tracker == null) {
                return;
            }

            CellularInfo cellularInfo = tracker.getOrCreateCellularInfo(this.subscriptionId);
            if (cellularInfo.updateDisplayInfo(telephonyDisplayInfo)) {
                tracker.notifyCellularInfoChanged(wallTime, this.subscriptionId);
            }
        }

        @Override
        public void onServiceStateChanged(ServiceState serviceState) {
            long wallTime = TimeUtils.monotonicWallTimeMillis();
            JalvibexTrackerTelephony tracker = this.trackerRef.get();
            if (tracker == null) {
                return;
            }

            CellularInfo cellularInfo = tracker.getOrCreateCellularInfo(this.subscriptionId);
            if (cellularInfo.updateServiceState(serviceState)) {
                tracker.notifyCellularInfoChanged(wallTime, this.subscriptionId);
            }
        }

        @Override
        public void onSignalStrengthsChanged(android.telephony.SignalStrength signalStrength) {
            long wallTime = TimeUtils.monotonicWallTimeMillis();
            if (Build.VERSION.SDK_INT >= 30) {
                wallTime = TimeUtils.milliOffsetToWallTimeMillis(signalStrength.getTimestampMillis());
            }

            JalvibexTrackerTelephony tracker = this.trackerRef.get();
            if (tracker == null) {
                return;
            }

            CellularInfo cellularInfo = tracker.getOrCreateCellularInfo(this.subscriptionId);
            if (cellularInfo.updateSignalStrength(signalStrength)) {
                tracker.notifyCellularInfoChanged(wallTime, this.subscriptionId);
            }
        }
    }

    /**
     * Forwards platform subscription-list changes to notifySubscriptionsChanged through a weak
     * reference, doing nothing once the tracker is collected.
     */
    private static final class SubscriptionsChangedForwarder extends SubscriptionManager.OnSubscriptionsChangedListener {
        private final WeakReference<JalvibexTrackerTelephony> trackerRef;

        SubscriptionsChangedForwarder(JalvibexTrackerTelephony tracker) {
            this.trackerRef = new WeakReference<>(tracker);
        }

        static SubscriptionsChangedForwarder create(JalvibexTrackerTelephony tracker) {
            return new SubscriptionsChangedForwarder(tracker);
        }

        @Override
        public void onSubscriptionsChanged() {
            JalvibexTrackerTelephony tracker = this.trackerRef.get();
            if (tracker == null) {
                return;
            }

            tracker.notifySubscriptionsChanged();
        }
    }

    /**
     * Reads a ServiceState field by reflection. The wrapper is looked up once, from the runtime
     * class of the first ServiceState passed, and kept in a static field. If it reports failure,
     * every later call returns null without looking up again.
     */
    @SuppressWarnings({"JavaReflectionMemberAccess"})
    private abstract static class OperatorNameReader {
        private static ReflectionField operatorAlphaLongField;

        private static String readOperatorAlphaLong(ServiceState serviceState) {
            if (operatorAlphaLongField == null) {
                Class<?> serviceStateClass = serviceState.getClass();
                operatorAlphaLongField = JalvibexReflectionProvider.getDeclaredFieldWrapped(
                        serviceStateClass, "mOperatorAlphaLongRaw", null, false);
            }

            if (operatorAlphaLongField.hasFailed()) {
                return null;
            }

            return (String) operatorAlphaLongField.get(serviceState);
        }
    }
}
