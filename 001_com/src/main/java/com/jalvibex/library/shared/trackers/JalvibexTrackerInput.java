/*
 * Keeps an id-keyed cache of facts about each input device the system reports, and forwards device
 * add, remove and change events to the listeners held by the base tracker. The lazily created
 * singleton registers an InputManager listener and then posts a full rescan. Both the rescan and
 * the listener callbacks run on workHandler, so they do not interleave. Each callback refreshes or
 * drops the cache entry before notifying, so listeners and getInputDeviceInfo see the updated
 * entry. reset unregisters the system listener.
 */
package com.jalvibex.library.shared.trackers;

import android.content.Context;
import android.hardware.input.InputManager;
import android.os.Build;
import android.view.InputDevice;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.jalvibex.library.shared.logging.JalvibexLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class JalvibexTrackerInput extends JalvibexTrackerBase<JalvibexTrackerInput.InputDeviceEventListener> {

    public enum InputChangeEventType {
        ADDED,
        REMOVED,
        CHANGED
    }

    /**
     * Mutable snapshot of one device. It is stored in deviceInfos and refreshed in place by
     * update, so a listener that keeps the object sees later changes.
     */
    public static final class InputDeviceInfo {
        public final int deviceId;

        private String name;
        private String descriptor;
        private boolean enabled;
        private boolean external;
        private boolean virtualDevice;

        InputDeviceInfo(int deviceId) {
            this.deviceId = deviceId;
        }

        void update(InputDevice device) {
            name = device.getName();
            descriptor = device.getDescriptor();
            virtualDevice = device.isVirtual();
            // Below API 29 external stays false, and below API 27 enabled stays false, because
            // each field is written only when its platform method exists; the RequiresApi getters
            // mark the same limits.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                external = device.isExternal();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                enabled = device.isEnabled();
            }
        }

        public String getName() {
            return name;
        }

        public String getDescriptor() {
            return descriptor;
        }

        @RequiresApi(Build.VERSION_CODES.O_MR1)
        public boolean isEnabled() {
            return enabled;
        }

        @RequiresApi(Build.VERSION_CODES.Q)
        public boolean isExternal() {
            return external;
        }

        public boolean isVirtual() {
            return virtualDevice;
        }
    }

    public interface InputDeviceEventListener {
        void onInputDeviceChanged(@NonNull InputChangeEventType eventType, int deviceId, @Nullable InputDeviceInfo deviceInfo);
    }

    private static volatile JalvibexTrackerInput instance;

    /**
     * A concurrent map, because getInputDeviceInfo can read it from any thread while the rescan
     * and the callbacks write it on the workHandler thread.
     */
    private final Map<Integer, InputDeviceInfo> deviceInfos = new ConcurrentHashMap<>();
    private volatile InputManager inputManager;
    private InputManager.InputDeviceListener deviceListener;

    private JalvibexTrackerInput() {
        registerDeviceListener();
        workHandler.post(this::refreshDevices);
    }

    public static JalvibexTrackerInput getInstance() {
        // Double-checked locking; the volatile field makes the constructed instance visible to
        // threads that skip the synchronized block.
        if (JalvibexTrackerInput.instance == null) {
            synchronized (JalvibexTrackerInput.class) {
                if (JalvibexTrackerInput.instance == null) {
                    JalvibexTrackerInput.instance = new JalvibexTrackerInput();
                }
            }
        }
        return JalvibexTrackerInput.instance;
    }

    private InputManager getInputManager() {
        // The service is cached once found. A null context returns null without caching, and a
        // lookup that throws also leaves the field null, so a later call tries again.
        if (inputManager == null) {
            final Context context = getContext();
            if (context == null) {
                return null;
            }
            try{
                inputManager = (InputManager) context.getSystemService(Context.INPUT_SERVICE);
            } catch (Throwable e) {
                JalvibexLogger.e("JalvibexTrackerInput", "Failed to get input manager", e);
            }
        }
        return inputManager;
    }

    private void refreshDevices() {
        // Clearing first drops devices that have vanished; only ids the InputManager still reports
        // are added back below.
        deviceInfos.clear();

        final InputManager inputMgr = getInputManager();
        if (inputMgr == null) {
            return;
        }

        int[] devices = inputMgr.getInputDeviceIds();
        for (int deviceId : devices) {
            updateDevice(deviceId);
        }
    }

    private InputDeviceInfo updateDevice(int deviceId) {
        final InputManager inputMgr = getInputManager();
        if (inputMgr == null) {
            return null;
        }

        InputDevice device = inputMgr.getInputDevice(deviceId);
        if (device == null) {
            return null;
        }

        // The existing object is reused so references already handed out stay current. A device
        // the system no longer returns yields null and leaves any cached entry untouched.
        InputDeviceInfo deviceInfo = deviceInfos.get(deviceId);
        if (deviceInfo == null) {
            deviceInfo = new InputDeviceInfo(deviceId);
            deviceInfos.put(deviceId, deviceInfo);
        }

        deviceInfo.update(device);

        return deviceInfo;
    }

    private void notifyListeners(@NonNull InputChangeEventType eventType, int deviceId, @Nullable InputDeviceInfo deviceInfo) {
        // With no listeners of either kind nothing is done. A missing context also suppresses the
        // whole notification; otherwise plain listeners are called before bound ones.
        if (!hasListeners() && !hasBoundListeners()) {
            return;
        }

        final Context context = getContext();
        if (context == null) {
            JalvibexLogger.w("JalvibexTrackerInput", "Failed to get context during listeners notification");
            return;
        }

        for (InputDeviceEventListener listener : getListeners()) {
            listener.onInputDeviceChanged(eventType, deviceId, deviceInfo);
        }

        for (InputDeviceEventListener listener : getBoundListeners()) {
            listener.onInputDeviceChanged(eventType, deviceId, deviceInfo);
        }
    }

    private void registerDeviceListener() {
        final InputManager inputMgr = getInputManager();
        if (inputMgr == null) {
            return;
        }

        deviceListener = new InputManager.InputDeviceListener() {
            @Override
            public void onInputDeviceAdded(int deviceId) {
                InputDeviceInfo deviceInfo = updateDevice(deviceId);
                if (deviceInfo != null) {
                    notifyListeners(InputChangeEventType.ADDED, deviceId, deviceInfo);
                }
            }

            @Override
            public void onInputDeviceRemoved(int deviceId) {
                // Read before removal so listeners receive the last known info; it is null for a
                // device that was never cached.
                InputDeviceInfo deviceInfo = deviceInfos.get(deviceId);
                deviceInfos.remove(deviceId);
                notifyListeners(InputChangeEventType.REMOVED, deviceId, deviceInfo);
            }

            @Override
            public void onInputDeviceChanged(int deviceId) {
                InputDeviceInfo deviceInfo = updateDevice(deviceId);
                if (deviceInfo != null) {
                    notifyListeners(InputChangeEventType.CHANGED, deviceId, deviceInfo);
                }
            }
        };

        inputMgr.registerInputDeviceListener(deviceListener, workHandler);
    }

    /**
     * Retrieves full input device info from the system and returns it.
     *
     * @param deviceId Id of the input device.
     * @return Input device info.
     */
    @Nullable
    public InputDevice getFullInputDeviceInfo(int deviceId) {
        final InputManager inputMgr = getInputManager();
        if (inputMgr == null) {
            return null;
        }

        return inputMgr.getInputDevice(deviceId);
    }

    /**
     * Retrieves previously acquired input device info and returns it.
     *
     * @param deviceId Id of the input device.
     * @return Input device info.
     */
    @Nullable
    public InputDeviceInfo getInputDeviceInfo(int deviceId) {
        return deviceInfos.get(deviceId);
    }

    @Override
    public void reset(boolean removeListeners) {
        super.reset(removeListeners);

        final InputManager inputMgr = getInputManager();
        // The system listener is unregistered here, and nothing in this class registers it again,
        // so after a reset the cache no longer follows device events.
        if (inputMgr != null && deviceListener != null) {
            inputMgr.unregisterInputDeviceListener(deviceListener);
            deviceListener = null;
        }
    }
}
