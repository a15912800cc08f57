/*
 * Tracks USB host devices on Android for the tracker framework. It holds one lazily created
 * instance that checks the USB host feature, gets the UsbManager when first needed and registers a
 * receiver for attach and detach broadcasts. Those broadcasts are forwarded to plain and bound
 * listeners and mark the cached device list as stale. getUsbDeviceList serves that cache for up to
 * two seconds before querying UsbManager again and storing each device as an immutable
 * UsbDeviceInfo snapshot. Capabilities, device info and the device list can each be flattened into
 * string-keyed maps.
 */
package com.jalvibex.library.shared.trackers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.ArrayMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.util.TimeUtils;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public final class JalvibexTrackerUsb extends JalvibexTrackerBase<JalvibexTrackerUsb.UsbListener> {
    private static final String TAG = "JalvibexTrackerUsb";

    /**
     * How long, in milliseconds, a successful device list query is reused; an attach, detach or
     * reset sets lastUpdateTime to zero so the next call can query again.
     */
    private static final long USB_DEVICE_LIST_CACHING_INTERVAL_MS = 2000L;

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * partly built tracker.
     */
    private static volatile JalvibexTrackerUsb instance;

    /**
     * Guards the lazy creation of usbManager and of the receiver so two threads cannot both create
     * them.
     */
    private final Object lock = new Object();
    private final UsbCapabilities capabilities = new UsbCapabilities();
    private final UsbDeviceList deviceList = new UsbDeviceList();
    private final boolean usbHostFeature;

    private volatile UsbManager usbManager;
    /**
     * Monotonic time of the last successful query; zero means the cache is stale.
     */
    private volatile long lastUpdateTime = 0L;
    private BroadcastReceiver receiver;

    /**
     * Both callbacks default to doing nothing, so a listener overrides only the events it needs.
     */
    public interface UsbListener {
        default void onUsbDeviceAttached(@NonNull UsbDevice usbDevice) {
        }

        default void onUsbDeviceDetached(@NonNull UsbDevice usbDevice) {
        }
    }

    public static final class UsbDeviceInfo {
        private final int vendorId;
        private final int productId;
        private final int deviceClass;
        private final int deviceSubclass;
        private final int deviceProtocol;
        private final int interfaceCount;
        @Nullable
        private final String manufacturerName;
        @Nullable
        private final String productName;
        @Nullable
        private final String serialNumber;

        /**
         * Copies every field at construction, so the snapshot does not change if the device is
         * later detached.
         */
        UsbDeviceInfo(@NonNull UsbDevice usbDevice) {
            this.vendorId = usbDevice.getVendorId();
            this.productId = usbDevice.getProductId();
            this.deviceClass = usbDevice.getDeviceClass();
            this.deviceSubclass = usbDevice.getDeviceSubclass();
            this.deviceProtocol = usbDevice.getDeviceProtocol();

            String manufacturer = null;
            String product = null;
            String serial = null;

            // Reading the device strings may fail; failures are logged and the strings stay null.
            try {
                // The three reads share one try, so they stop at the first failure: if the product
                // name read throws, the manufacturer name already read is kept while product and
                // serial stay null.
                manufacturer = usbDevice.getManufacturerName();
                product = usbDevice.getProductName();
                serial = usbDevice.getSerialNumber();
            } catch (Throwable e) {
                JalvibexLogger.e(TAG, "Failed to obtain USB device strings", e);
            }

            this.manufacturerName = manufacturer;
            this.productName = product;
            this.serialNumber = serial;
            this.interfaceCount = usbDevice.getInterfaceCount();
        }

        public int getVendorId() {
            return vendorId;
        }

        public int getProductId() {
            return productId;
        }

        public int getDeviceClass() {
            return deviceClass;
        }

        public int getDeviceSubclass() {
            return deviceSubclass;
        }

        public int getDeviceProtocol() {
            return deviceProtocol;
        }

        @Nullable
        public String getManufacturerName() {
            return manufacturerName;
        }

        @Nullable
        public String getProductName() {
            return productName;
        }

        @Nullable
        public String getSerialNumber() {
            return serialNumber;
        }

        public int getInterfaceCount() {
            return interfaceCount;
        }

        @NonNull
        public Map<String, Object> toMap(boolean optimizedMap) {
            Map<String, Object> result = optimizedMap ? new ArrayMap<>() : new HashMap<>();

            result.put("vendor_id", vendorId);
            result.put("product_id", productId);
            result.put("device_class", deviceClass);
            result.put("device_subclass", deviceSubclass);
            result.put("device_protocol", deviceProtocol);
            result.put("interface_count", interfaceCount);

            if (manufacturerName != null) {
                result.put("manufacturer_name", manufacturerName);
            }
            if (productName != null) {
                result.put("product_name", productName);
            }
            if (serialNumber != null) {
                result.put("serial_number", serialNumber);
            }

            return result;
        }
    }

    public static final class UsbCapabilities {
        private boolean initialized;

        // Whether the device supports USB Host mode, which allows it to act as a USB host.
        @Nullable
        private Boolean usbHostSupported;

        boolean isInitialized() {
            return initialized;
        }

        /**
         * Runs only once: later calls return early even if they pass a different manager. The
         * support flag is simply whether a manager was given.
         */
        void initialize(@Nullable UsbManager usbManager) {
            if (initialized) {
                return;
            }

            usbHostSupported = (usbManager != null);

            initialized = true;
        }

        @Nullable
        public Boolean getIsUsbHostSupported() {
            return usbHostSupported;
        }

        @NonNull
        public Map<String, Object> toMap(boolean optimizedMap) {
            Map<String, Object> result = optimizedMap ? new ArrayMap<>() : new HashMap<>();
            if (usbHostSupported != null) {
                result.put("is_usb_host_supported", usbHostSupported);
            }
            return result;
        }
    }

    public static final class UsbDeviceList {
        private final Map<String, UsbDeviceInfo> devices = new HashMap<>();

        /**
         * Builds the new map first and then replaces the contents, so an exception while reading
         * devices leaves the previous list in place and returns false. A null system map clears
         * the list and still counts as success, and null device entries are skipped.
         */
        synchronized boolean refreshDevices(@NonNull UsbManager usbManager) {
            try {
                Map<String, UsbDevice> deviceList = usbManager.getDeviceList();
                if (deviceList == null) {
                    devices.clear();
                    return true;
                }

                Map<String, UsbDeviceInfo> newDeviceList = new HashMap<>();
                for (Map.Entry<String, UsbDevice> entry : deviceList.entrySet()) {
                    String deviceName = entry.getKey();
                    UsbDevice usbDevice = entry.getValue();
                    if (usbDevice != null) {
                        newDeviceList.put(deviceName, new UsbDeviceInfo(usbDevice));
                    }
                }
                devices.clear();
                devices.putAll(newDeviceList);

                return true;
            } catch (Throwable e) {
                JalvibexLogger.e(TAG, "Failed to obtain USB device list", e);
            }

            return false;
        }

        @NonNull
        public synchronized Map<String, UsbDeviceInfo> getDevices() {
            return new HashMap<>(devices);
        }

        public synchronized int getDeviceCount() {
            return devices.size();
        }

        @NonNull
        public synchronized Map<String, Object> toMap(boolean optimizedMap) {
            Map<String, Object> result = optimizedMap ? new ArrayMap<>() : new HashMap<>();

            result.put("device_count", devices.size());

            Map<String, Object> deviceMap = optimizedMap ? new ArrayMap<>() : new HashMap<>();
            for (Map.Entry<String, UsbDeviceInfo> entry : devices.entrySet()) {
                deviceMap.put(entry.getKey(), entry.getValue().toMap(optimizedMap));
            }
            if (!deviceMap.isEmpty()) {
                result.put("devices", deviceMap);
            }

            return result;
        }
    }

    /**
     * Broadcast receiver that listens for USB device attach and detach events.
     * <p>
     * Holds weak reference to the parent {@link JalvibexTrackerUsb} so the receiver
     * does not prevent tracker from being garbage collected.
     */
    private static final class UsbEventReceiver extends BroadcastReceiver {
        @NonNull
        private final WeakReference<JalvibexTrackerUsb> trackerRef;

        UsbEventReceiver(@NonNull JalvibexTrackerUsb tracker) {
            this.trackerRef = new WeakReference<>(tracker);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Returns early when the action is null, when the tracker has been collected or when
            // the intent has no device extra; actions other than attach and detach are ignored.
            String action = intent.getAction();
            if (action == null) {
                return;
            }

            JalvibexTrackerUsb tracker = trackerRef.get();
            if (tracker == null) {
                return;
            }

            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (usbDevice == null) {
                return;
            }

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                tracker.notifyDeviceAttached(usbDevice);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                tracker.notifyDeviceDetached(usbDevice);
            }
        }
    }

    /**
     * Double-checked locking: the unsynchronized read makes later calls cheap, and the second
     * check inside the lock stops two threads from each creating an instance.
     */
    public static JalvibexTrackerUsb getInstance() {
        if (instance == null) {
            synchronized (JalvibexTrackerUsb.class) {
                if (instance == null) {
                    instance = new JalvibexTrackerUsb();
                }
            }
        }

        return instance;
    }

    private JalvibexTrackerUsb() {
        // The feature check comes before registerReceiver because registration is skipped when USB
        // host is not supported.
        this.usbHostFeature = checkFeature(PackageManager.FEATURE_USB_HOST);

        registerReceiver();

        initialized = true;
    }

    /**
     * Returns false, leaving the list as it was, when the manager is unavailable or the refresh
     * fails, so the caller does not mark the cache fresh.
     */
    private boolean queryUsbDeviceList(@NonNull UsbDeviceList deviceList) {
        UsbManager usbManager = getUsbManager();
        if (usbManager == null) {
            JalvibexLogger.w(TAG, "queryUsbDeviceListInternal: UsbManager is unavailable");
            return false;
        }

        try {
            return deviceList.refreshDevices(usbManager);
        } catch (Throwable e) {
            JalvibexLogger.e(TAG, "Failed to query USB device list", e);
            return false;
        }
    }

    private void registerReceiver() {
        if (!usbHostFeature) {
            return;
        }

        final Context context = getContext();
        if (context == null) {
            JalvibexLogger.w(TAG, "registerUsbCallbacks: context is null");
            return;
        }

        try {
            synchronized (lock) {
                // Reuses the existing receiver if there is one, so repeated registration passes
                // the same object instead of creating a second receiver.
                if (receiver == null) {
                    receiver = new UsbEventReceiver(this);
                }

                IntentFilter filter = new IntentFilter();
                filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
                filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // On API 33+ the receiver is registered as not exported.
                    context.registerReceiver(receiver, filter, null, workHandler, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    // Broadcasts are delivered on workHandler with no sender permission required.
                    context.registerReceiver(receiver, filter, null, workHandler);
                }
            }
        } catch (Throwable e) {
            JalvibexLogger.e(TAG, "Failed to register USB device receiver", e);
        }
    }

    private void notifyDeviceAttached(@NonNull UsbDevice usbDevice) {
        // The cache is made stale before the listener check, so the next list query refreshes even
        // when no one is listening.
        lastUpdateTime = 0L;
        if (!hasListeners() && !hasBoundListeners()) {
            return;
        }

        // Plain listeners are called before bound ones, on the thread that delivered the
        // broadcast; an exception from a listener stops the rest from being called.
        for (UsbListener listener : getListeners()) {
            listener.onUsbDeviceAttached(usbDevice);
        }
        for (UsbListener listener : getBoundListeners()) {
            listener.onUsbDeviceAttached(usbDevice);
        }
    }

    private void notifyDeviceDetached(@NonNull UsbDevice usbDevice) {
        lastUpdateTime = 0L;
        if (!hasListeners() && !hasBoundListeners()) {
            return;
        }

        for (UsbListener listener : getListeners()) {
            listener.onUsbDeviceDetached(usbDevice);
        }
        for (UsbListener listener : getBoundListeners()) {
            listener.onUsbDeviceDetached(usbDevice);
        }
    }

    /**
     * Reports only the package manager's USB host feature, not whether a UsbManager could actually
     * be obtained.
     */
    public boolean usbServicesAvailable() {
        return usbHostFeature;
    }

    @Nullable
    public UsbCapabilities getUsbCapabilities() {
        UsbManager usbManager = getUsbManager();

        if (usbManager == null) {
            JalvibexLogger.w(TAG, "getUsbCapabilities: UsbManager is unavailable");
            return null;
        }

        // Because this runs only after a non-null manager is found, the first initialization
        // always records host support as true.
        synchronized (capabilities) {
            if (!capabilities.isInitialized()) {
                capabilities.initialize(usbManager);
            }

            return capabilities;
        }
    }

    @Nullable
    public UsbManager getUsbManager() {
        // Without the USB host feature no manager is looked up at all, so every method that
        // depends on it fails softly.
        if (!usbHostFeature) {
            return null;
        }

        if (usbManager != null) {
            return usbManager;
        }

        synchronized (lock) {
            if (usbManager != null) {
                return usbManager;
            }

            final Context context = getContext();
            if (context == null) {
                JalvibexLogger.w(TAG, "getUsbManager: context is null");
                return null;
            }

            try {
                // Uses the application context so the cached manager does not hold on to a
                // shorter-lived context. If the lookup throws, null is returned and the next call
                // tries again.
                usbManager = (UsbManager) context.getApplicationContext().getSystemService(Context.USB_SERVICE);
            } catch (Throwable e) {
                JalvibexLogger.e(TAG, "Failed to obtain UsbManager", e);
            }

            return usbManager;
        }
    }

    @NonNull
    public UsbDeviceList getUsbDeviceList(boolean forceUpdate) {
        long currentTime = TimeUtils.monotonicWallTimeMillis();

        if (!forceUpdate && currentTime - lastUpdateTime < USB_DEVICE_LIST_CACHING_INTERVAL_MS) {
            return deviceList;
        }

        synchronized (deviceList) {
            // Checked again under the lock so that threads waiting behind a refresh that has just
            // finished reuse its result instead of querying again.
            if (!forceUpdate && currentTime - lastUpdateTime < USB_DEVICE_LIST_CACHING_INTERVAL_MS) {
                return deviceList;
            }

            if (!queryUsbDeviceList(deviceList)) {
                // A failed query keeps the old timestamp, so the next call retries instead of
                // trusting possibly old contents for two seconds.
                return deviceList;
            }

            lastUpdateTime = currentTime;

            return deviceList;
        }
    }

    @Override
    public void reset(boolean clearListeners) {
        super.reset(clearListeners);
        // Zeroed after the base reset so the next getUsbDeviceList call queries the system again.
        this.lastUpdateTime = 0L;
    }
}
