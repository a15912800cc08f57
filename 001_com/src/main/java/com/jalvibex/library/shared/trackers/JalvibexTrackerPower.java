/*
 * Tracks the device's power condition (battery charge, charging source, battery health,
 * low-battery flag, power save mode and thermal status) through one shared singleton. Battery and
 * power-save broadcasts and the platform thermal listener all deliver on the tracker's work
 * handler. Each callback first writes into the shared PowerState and then fans the same values out
 * to registered listeners, so a poll of getCurrentPowerState and a listener callback agree.
 * Construction reads power save mode, seeds the thermal status, registers both receivers and
 * replays the sticky battery intent, so state is populated before any change event arrives.
 */
package com.jalvibex.library.shared.trackers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.threading.JalvibexHandlers;

/**
 * Singleton tracker whose listener type is PowerEventsListener; it relies on getContext,
 * workHandler and the listener lists of its base class.
 */
public final class JalvibexTrackerPower extends JalvibexTrackerBase<JalvibexTrackerPower.PowerEventsListener> {
    /**
     * Created once in the constructor and handed out as-is by getCurrentPowerState, so callers
     * hold a live view rather than a snapshot.
     */
    private final PowerState powerState;
    /**
     * Lazily filled by getPowerManager and then reused; stays null if no context or system service
     * was available.
     */
    private PowerManager powerManager;

    /**
     * Every action other than ACTION_BATTERY_LOW and ACTION_BATTERY_OKAY falls through to the
     * extras below. Power connected and disconnected carry no battery extras, so the last sticky
     * battery intent is read for them. A missing extra reads as -1.
     */
    private final BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_BATTERY_LOW and ACTION_BATTERY_OKAY only flip the low-battery flag and
            // return, so they never overwrite the level or charging fields.
            if( intent == null ) return;
            if ( Intent.ACTION_BATTERY_LOW.equals( intent.getAction() )) {
                powerState.setLowBattery( true );
                notifyBatteryLow(true);
                return;
            } else if ( Intent.ACTION_BATTERY_OKAY.equals( intent.getAction() )) {
                powerState.setLowBattery( false );
                notifyBatteryLow(false);
                return;
            } else if ( Intent.ACTION_POWER_CONNECTED.equals( intent.getAction() )
                    || Intent.ACTION_POWER_DISCONNECTED.equals( intent.getAction() )) {
                // Registering a null receiver returns the current sticky ACTION_BATTERY_CHANGED
                // intent without subscribing anything; it replaces the incoming intent so the
                // extras below come from a full battery snapshot.
                intent = context.registerReceiver( null, new IntentFilter( Intent.ACTION_BATTERY_CHANGED ));
                if( intent == null ) return;
            }

            final int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            final int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            float batteryLevel = -1;
            // Both checks are needed: a zero or missing scale would divide by zero or -1. For
            // example, level 3 with scale 4 gives 75.0, while a missing level leaves the value at
            // -1.
            if (level >= 0 && scale > 0) {
                batteryLevel = ((float)level / (float)scale) * 100.0f;
            }

            int chargingStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            ChargingState newState;
            // Only FULL and CHARGING are told apart; discharging, not-charging and unknown
            // statuses all collapse to NotCharging. This receiver therefore never produces
            // ChargingState.Unknown.
            switch (chargingStatus) {
                case BatteryManager.BATTERY_STATUS_FULL:
                    newState = ChargingState.Full;
                    break;
                case BatteryManager.BATTERY_STATUS_CHARGING:
                    newState = ChargingState.Charging;
                    break;
                default:
                    newState = ChargingState.NotCharging;
                    break;
            }

            int cyclesCount = -1;
            // EXTRA_CYCLE_COUNT exists only from API 34, so older devices always report -1 cycles.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                cyclesCount = intent.getIntExtra(BatteryManager.EXTRA_CYCLE_COUNT, -1);
            }

            ChargeSource chargeSource = toChargeSource(intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1));
            BatteryHealth health = toBatteryHealth(intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1));

            // State is stored before listeners are notified, so a listener that reads
            // getCurrentPowerState inside its callback sees the new values.
            powerState.setBatteryState(batteryLevel, newState, chargeSource, health, cyclesCount );
            notifyBatteryState( batteryLevel, newState, chargeSource, health, cyclesCount );
        }
    };

    /**
     * Re-reads the mode from PowerManager instead of the intent, because the broadcast is only a
     * change signal.
     */
    private final BroadcastReceiver powerSaveReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if( intent == null ) return;
            if (PowerManager.ACTION_POWER_SAVE_MODE_CHANGED.equals( intent.getAction() )) {
                final PowerManager powerManager = getPowerManager();
                if ( powerManager == null ) {
                    return;
                }

                // Any failure while querying or notifying is logged and swallowed, so in that case
                // the stored flag may keep its old value.
                try {
                    final boolean newState = powerManager.isPowerSaveMode();
                    powerState.setPowerSaveMode( newState );
                    notifyPowerSaveMode(newState);
                } catch (Throwable error) {
                    JalvibexLogger.e("JalvibexTrackerPower",
                        "Failed to handle power save mode change",
                        error);
                }
            }
        }
    };

    /**
     * Tracker-level thermal levels; UNAVAILABLE is used only when the platform has no thermal API
     * (below API 29). toString gives lowercase names.
     */
    public enum ThermalStatus {
        UNAVAILABLE,
        NORMAL,
        LIGHT,
        MODERATE,
        SEVERE,
        CRITICAL,
        EMERGENCY,
        SHUTDOWN;

        @Override
        @NonNull
        public String toString() {
            switch (this) {
                case NORMAL:
                    return "normal";
                case LIGHT:
                    return "light";
                case MODERATE:
                    return "moderate";
                case SEVERE:
                    return "severe";
                case CRITICAL:
                    return "critical";
                case EMERGENCY:
                    return "emergency";
                case SHUTDOWN:
                    return "shutdown";
                case UNAVAILABLE:
                    return "unavailable";
                default:
                    return "unknown";
            }
        }
    }

    /**
     * Battery health values produced by toBatteryHealth; toString gives lowercase snake_case
     * names, with UNKNOWN reported as "unknown".
     */
    public enum BatteryHealth {
        UNKNOWN,
        GOOD,
        OVERHEAT,
        DEAD,
        OVER_VOLTAGE,
        UNSPECIFIED_FAILURE,
        COLD;

        @Override
        @NonNull
        public String toString() {
            switch (this) {
                case GOOD:
                    return "good";
                case OVERHEAT:
                    return "overheat";
                case DEAD:
                    return "dead";
                case OVER_VOLTAGE:
                    return "over_voltage";
                case UNSPECIFIED_FAILURE:
                    return "unspecified_failure";
                case COLD:
                    return "cold";
                default:
                    return "unknown";

            }
        }
    }

    /**
     * Each state carries a stable integer code so it can be stored and rebuilt through getValue
     * and fromValue.
     */
    public enum ChargingState {
        Unknown(0),
        NotCharging(1),
        Charging(2),
        Full(3);

        private final int value;

        ChargingState(int value) {
            this.value = value;
        }

        /**
         * Inverse of getValue. Any code outside 1 to 3, including 0, returns Unknown; for example
         * fromValue(2) gives Charging and fromValue(7) gives Unknown.
         */
        public static ChargingState fromValue(int value) {
            switch ( value ) {
                case 1: return ChargingState.NotCharging;
                case 2: return ChargingState.Charging;
                case 3: return ChargingState.Full;
                default: return ChargingState.Unknown;
            }
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Where charging power comes from; NONE covers unplugged and any value toChargeSource does not
     * match, and toString prints it as "none".
     */
    public enum ChargeSource {
        NONE,
        AC,
        USB,
        WIRELESS,
        DOCK;

        @Override
        @NonNull
        public String toString() {
            switch (this) {
                case AC:
                    return "ac";
                case USB:
                    return "usb";
                case WIRELESS:
                    return "wireless";
                case DOCK:
                    return "dock";
                default:
                    return "none";
            }
        }
    }

    /**
     * Thread-safe holder for the latest readings. Writes come from the work handler and reads can
     * come from any thread. Each getter locks on its own, so a caller reading several getters may
     * mix values from two battery updates.
     */
    public static final class PowerState {
        private final transient Object lock = new Object();

        /**
         * Defaults hold until the first reading: level and cycle count -1, charging Unknown,
         * source NONE, health UNKNOWN, both flags false.
         */
        private ThermalStatus thermalStatus = ThermalStatus.NORMAL;
        private float batteryLevel = -1;
        private ChargingState chargingState = ChargingState.Unknown;
        private ChargeSource chargeSource = ChargeSource.NONE;
        private BatteryHealth batteryHealth = BatteryHealth.UNKNOWN;
        private int cyclesCount = -1;
        private boolean lowBattery = false;
        private boolean powerSaveMode = false;

        void setThermalStatus( ThermalStatus thermalStatus ) {
            synchronized (lock) {
                this.thermalStatus = thermalStatus;
            }
        }

        /**
         * Writes all battery fields under one lock, so a single getter never sees a half-applied
         * field but the fields change together as one update.
         */
        void setBatteryState(float level, ChargingState state, ChargeSource chargeSource, BatteryHealth health, int cyclesCount) {
            synchronized (lock) {
                this.batteryLevel = level;
                this.chargingState = state;
                this.chargeSource = chargeSource;
                this.batteryHealth = health;
                this.cyclesCount =cyclesCount;
            }
        }

        void setLowBattery( boolean newState ) {
            synchronized (lock) {
                this.lowBattery = newState;
            }
        }

        void setPowerSaveMode( boolean newState ) {
            synchronized (lock) {
                this.powerSaveMode = newState;
            }
        }

        public float getBatteryLevel() {
            synchronized (lock) {
                return this.batteryLevel;
            }
        }

        public ChargingState getChargeState() {
            synchronized (lock) {
                return this.chargingState;
            }
        }

        @NonNull
        public ChargeSource getChargeSource() {
            synchronized (lock) {
                return this.chargeSource;
            }
        }

        @NonNull
        public BatteryHealth getBatteryHealth() {
            synchronized (lock) {
                return this.batteryHealth;
            }
        }

        public int getBatteryCyclesCount() {
            synchronized (lock) {
                return this.cyclesCount;
            }
        }

        public boolean isLowBattery() {
            synchronized (lock) {
                return this.lowBattery;
            }
        }

        @NonNull
        public ThermalStatus getThermalStatus() {
            synchronized (lock) {
                return this.thermalStatus;
            }
        }

        public boolean isPowerSaveMode() {
            synchronized (lock) {
                return this.powerSaveMode;
            }
        }
    }

    /**
     * Every callback has an empty default, so a listener overrides only the events it needs.
     * onBatteryLow and onBatteryOkay carry no value; the flag is on PowerState.
     */
    public interface PowerEventsListener {
        default void onThermalStatusChanged( @NonNull ThermalStatus thermalStatus ) {}
        default void onBatteryStateChanged(float batteryLevel, @NonNull ChargingState state, @NonNull ChargeSource source, @NonNull BatteryHealth health, int cyclesCount ) {}
        default void onBatteryLow() {}
        default void onBatteryOkay() {}
        default void onPowerSaveModeChanged(boolean isPowerSaveMode) {}
    }

    /**
     * The order matters: power save is read first, then initThermalState also registers the
     * receivers, and the battery receiver's sticky replay fills in battery fields.
     */
    private JalvibexTrackerPower() {
        powerState = new PowerState();
        readPowerSaveState();
        initThermalState();
    }

    /**
     * volatile makes the fully built tracker visible to threads that pass the unlocked null check
     * in getInstance.
     */
    private static volatile JalvibexTrackerPower instance;

    /**
     * Double-checked locking builds exactly one tracker. Since the constructor runs once, a
     * missing context at that moment is not retried later.
     */
    public static JalvibexTrackerPower getInstance() {
        if (JalvibexTrackerPower.instance == null) {
            synchronized (JalvibexTrackerPower.class) {
                if (JalvibexTrackerPower.instance == null) {
                    JalvibexTrackerPower.instance = new JalvibexTrackerPower();
                }
            }
        }
        return JalvibexTrackerPower.instance;
    }

    /**
     * Returns null when there is no context or the service lookup throws, and the error is logged.
     * A null result is not cached, so later calls try again.
     */
    private PowerManager getPowerManager() {
        if ( powerManager == null ) {
            final Context context = getContext();
            if ( context == null ) {
                return null;
            }

            try {
                powerManager = ( PowerManager ) context.getSystemService( Context.POWER_SERVICE );
            } catch ( Throwable error ) {
                JalvibexLogger.e("JalvibexTrackerPower", "Failed to get input manager", error);
            }
        }

        return powerManager;
    }

    /**
     * Without a PowerManager this returns early, which also skips both receiver registrations
     * below; thermal status then keeps its NORMAL default.
     */
    private void initThermalState() {
        final PowerManager powerManager = getPowerManager();
        if ( powerManager == null ) {
            return;
        }

        // getCurrentThermalStatus and addThermalStatusListener need API 29. Older devices are
        // marked UNAVAILABLE and get no thermal callbacks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            powerState.setThermalStatus(toThermalStatus(powerManager.getCurrentThermalStatus()));
            // The executor wraps workHandler, so handleThermalStatus runs on the same handler
            // thread as the broadcast receivers.
            powerManager.addThermalStatusListener(JalvibexHandlers.getExecutorForHandler(this.workHandler), this::handleThermalStatus);
        } else {
            powerState.setThermalStatus(ThermalStatus.UNAVAILABLE);
        }

        // Registered here rather than in the constructor, so they depend on the PowerManager check
        // above.
        registerBatteryReceiver();
        registerPowerSaveReceiver();
    }

    /**
     * Reads the current mode once into PowerState without notifying listeners; failures are logged
     * and leave the default false.
     */
    private void readPowerSaveState( PowerManager powerManager ) {
        if ( powerManager == null ) {
            return;
        }

        try {
            final boolean state = powerManager.isPowerSaveMode();
            powerState.setPowerSaveMode( state );
        } catch ( Throwable error ) {
            JalvibexLogger.e("JalvibexTrackerPower",
                "Failed to get power save mode state",
                error);
        }
    }

    /**
     * Delivers ACTION_POWER_SAVE_MODE_CHANGED to powerSaveReceiver on workHandler; registration
     * errors are logged, not thrown.
     */
    private void registerPowerSaveReceiver() {
        final Context context = getContext();
        if ( context == null ) {
            return;
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PowerManager.ACTION_POWER_SAVE_MODE_CHANGED);
        try {
            // From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED; older releases
            // use the four-argument overload.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ) {
                context.registerReceiver( powerSaveReceiver, intentFilter, null, workHandler, Context.RECEIVER_NOT_EXPORTED );
            } else {
                context.registerReceiver( powerSaveReceiver, intentFilter, null, workHandler );
            }
        } catch (Throwable error) {
            JalvibexLogger.e("JalvibexTrackerPower", "Failed to register receiver", error);
        }
    }

    /**
     * Subscribes to battery changes, plug and unplug, low and okay, all delivered to
     * batteryReceiver on workHandler.
     */
    private void registerBatteryReceiver() {
        final Context context = getContext();
        if ( context == null ) {
            return;
        }

        // Receiver for battery events, low and okay battery events caught via BatteryStatus.
        final IntentFilter batteryStatus = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryStatus.addAction(Intent.ACTION_POWER_CONNECTED);
        batteryStatus.addAction(Intent.ACTION_POWER_DISCONNECTED);
        batteryStatus.addAction(Intent.ACTION_BATTERY_LOW);
        batteryStatus.addAction(Intent.ACTION_BATTERY_OKAY);
        // Stays null if registration throws or no sticky battery intent exists yet, and then no
        // initial reading is replayed.
        Intent result = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                result = context.registerReceiver(batteryReceiver, batteryStatus, null, workHandler, Context.RECEIVER_NOT_EXPORTED);
            } else {
                result = context.registerReceiver(batteryReceiver, batteryStatus, null, workHandler);
            }
        } catch (Throwable error) {
            JalvibexLogger.e("JalvibexTrackerPower", "Failed to register receiver for battery events", error);
        }
        // The sticky ACTION_BATTERY_CHANGED intent returned by registration is fed straight to the
        // receiver, so battery fields are filled and listeners notified right away.
        if (result != null) {
            batteryReceiver.onReceive(context, result);
        }
    }

    /**
     * Constructor entry point: fetches the PowerManager and delegates, doing nothing when none is
     * available.
     */
    private void readPowerSaveState() {
        final PowerManager powerManager = getPowerManager();
        if ( powerManager == null ) {
            return;
        }

        readPowerSaveState(powerManager);
    }

    /**
     * Thermal listener callback: it stores the mapped status, then notifies listeners on the work
     * handler thread.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private void handleThermalStatus(int status) {
        final ThermalStatus thermalStatus  = toThermalStatus(status);
        powerState.setThermalStatus(thermalStatus);
        notifyThermalStatus(thermalStatus);
    }

    /**
     * Maps platform thermal codes to ThermalStatus; THERMAL_STATUS_NONE and any unrecognized code
     * fall to NORMAL.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    private ThermalStatus toThermalStatus( int status ) {
        switch (status) {
            case PowerManager.THERMAL_STATUS_LIGHT: return ThermalStatus.LIGHT;
            case PowerManager.THERMAL_STATUS_MODERATE: return ThermalStatus.MODERATE;
            case PowerManager.THERMAL_STATUS_SEVERE: return ThermalStatus.SEVERE;
            case PowerManager.THERMAL_STATUS_CRITICAL: return ThermalStatus.CRITICAL;
            case PowerManager.THERMAL_STATUS_EMERGENCY: return ThermalStatus.EMERGENCY;
            case PowerManager.THERMAL_STATUS_SHUTDOWN: return ThermalStatus.SHUTDOWN;
            default: return ThermalStatus.NORMAL;
        }
    }

    /**
     * Plain listeners are notified first, then bound listeners, each with the same status value.
     */
    private void notifyThermalStatus( ThermalStatus thermalStatus ) {
        // Skips all work when neither listener list has entries; the state was already stored by
        // the caller.
        if (!hasListeners() && !hasBoundListeners()) {
            return;
        }

        // A missing context drops the notification with a warning even though listeners exist;
        // PowerState still holds the new value.
        final Context context = getContext();
        if ( context == null ) {
            JalvibexLogger.w("JalvibexTrackerPower",
                    "Failed to get context during listeners notification");
            return;
        }

        for ( PowerEventsListener listener : getListeners() ) {
            listener.onThermalStatusChanged( thermalStatus );
        }
        for (PowerEventsListener listener : getBoundListeners()) {
            listener.onThermalStatusChanged(thermalStatus);
        }
    }

    /**
     * Same guard and order as notifyThermalStatus: plain listeners, then bound ones, each given
     * all five battery values.
     */
    private void notifyBatteryState(float batteryLevel, ChargingState state, ChargeSource source, BatteryHealth health, int cyclesCount ) {
        if (!hasListeners() && !hasBoundListeners()) {
            return;
        }

        final Context context = getContext();
        if ( context == null ) {
            JalvibexLogger.w("JalvibexTrackerPower",
                "Failed to get context during listeners notification");
            return;
        }

        for ( PowerEventsListener listener : getListeners() ) {
            listener.onBatteryStateChanged( batteryLevel, state, source, health, cyclesCount );
        }
        for (PowerEventsListener listener : getBoundListeners()) {
            listener.onBatteryStateChanged(batteryLevel, state, source, health, cyclesCount);
        }
    }

    /**
     * Turns the flag into two callbacks: true calls onBatteryLow and false calls onBatteryOkay,
     * for each list in turn.
     */
    private void notifyBatteryLow(boolean low) {
        if (!hasListeners() && !hasBoundListeners()) {
            return;
        }

        final Context context = getContext();
        if ( context == null ) {
            JalvibexLogger.w("JalvibexTrackerPower",
                "Failed to get context during listeners notification");
            return;
        }

        for ( PowerEventsListener listener : getListeners() ) {
            if ( low ) {
                listener.onBatteryLow();
            } else {
                listener.onBatteryOkay();
            }
        }
        for (PowerEventsListener listener : getBoundListeners()) {
            if (low) {
                listener.onBatteryLow();
            } else {
                listener.onBatteryOkay();
            }
        }
    }

    /**
     * Passes the new power save flag to plain listeners, then bound listeners, after the same
     * context guard.
     */
    private void notifyPowerSaveMode(boolean powerSaveMode) {
        if (!hasListeners() && !hasBoundListeners()) {
            return;
        }

        final Context context = getContext();
        if ( context == null ) {
            JalvibexLogger.w("JalvibexTrackerPower",
                "Failed to get context during listeners notification");
            return;
        }

        for ( PowerEventsListener listener : getListeners() ) {
            listener.onPowerSaveModeChanged( powerSaveMode );
        }
        for (PowerEventsListener listener : getBoundListeners()) {
            listener.onPowerSaveModeChanged(powerSaveMode);
        }
    }

    /**
     * Matches exact values only, so 0 (unplugged), -1 (missing extra) or a combination of several
     * plug flags yields NONE.
     */
    private static ChargeSource toChargeSource( int sourceFlags ) {
        ChargeSource chargeSource = ChargeSource.NONE;
        if ( sourceFlags == BatteryManager.BATTERY_PLUGGED_USB) {
            chargeSource = ChargeSource.USB;
        } else if ( sourceFlags == BatteryManager.BATTERY_PLUGGED_AC) {
            chargeSource = ChargeSource.AC;
        } else if ( sourceFlags == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
            chargeSource = ChargeSource.WIRELESS;
        } else if ( sourceFlags == BatteryManager.BATTERY_PLUGGED_DOCK) {
            chargeSource = ChargeSource.DOCK;
        }
        return chargeSource;
    }

    /**
     * Exact matches against the BatteryManager health constants; -1, BATTERY_HEALTH_UNKNOWN and
     * any other code give UNKNOWN.
     */
    private static BatteryHealth toBatteryHealth(int health) {
        BatteryHealth batteryHealth = BatteryHealth.UNKNOWN;
        if ( health == BatteryManager.BATTERY_HEALTH_GOOD ) {
            batteryHealth = BatteryHealth.GOOD;
        } else if ( health == BatteryManager.BATTERY_HEALTH_OVERHEAT ) {
            batteryHealth = BatteryHealth.OVERHEAT;
        } else if ( health == BatteryManager.BATTERY_HEALTH_DEAD ) {
            batteryHealth = BatteryHealth.DEAD;
        } else if ( health == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE ) {
            batteryHealth = BatteryHealth.OVER_VOLTAGE;
        } else if ( health == BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE) {
            batteryHealth = BatteryHealth.UNSPECIFIED_FAILURE;
        } else if ( health == BatteryManager.BATTERY_HEALTH_COLD ) {
            batteryHealth = BatteryHealth.COLD;
        }

        return batteryHealth;
    }

    /**
     * Returns the shared live PowerState, which keeps changing as events arrive; copy values out
     * if a stable snapshot is needed.
     */
    @NonNull
    public PowerState getCurrentPowerState() {
        return this.powerState;
    }
}
