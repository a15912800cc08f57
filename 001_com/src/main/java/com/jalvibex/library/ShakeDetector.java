/*
 * Detects a shake from accelerometer readings. Each reading is classified as a shake when its
 * squared magnitude exceeds the squared threshold, then appended to a time-ordered linked list of
 * recent samples. List nodes are reused through a free-list pool. A shake is reported when the
 * window covers at least a quarter second and roughly three quarters of its samples are shakes;
 * the window is then cleared so the next report needs fresh samples. The sensor thread and stop
 * share the window, and both lock on it.
 */
package com.jalvibex.library;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

public final class ShakeDetector implements SensorEventListener {

    private SensorManager sensorManager;
    private Sensor sensor;
    private final ShakeListener listener;
    private final Handler handler;
    /**
     * The threshold is in m/s² and is compared in squared form, so 13 becomes 169. Because gravity
     * is included in the readings, a device at rest gives about 96 and stays below it.
     */
    private int shakeThreshold = 13; // (~1.3g)
    private final SampleWindow window = new SampleWindow();
    private static final String TAG = "ShakeDetector";

    // region Sample Management
    static final class SampleWindow {

        /**
         * Head is the oldest sample and tail the newest. size and shakeCount must always match the
         * linked nodes, because isShaking relies on them.
         */
        private Sample head;
        private Sample tail;
        private int shakeCount;
        private int size;
        private final SamplePool pool = new SamplePool();

        void addSample(long timestamp, boolean isShake) {
            // Drop samples older than 0.5 s (timestamps are in nanoseconds)
            long startTimestamp = timestamp - 500000000L;
            // Old samples are trimmed before the new one is appended, so the new sample is never
            // dropped in the same call.
            trimOld(startTimestamp);
            Sample sample = pool.obtain();
            sample.timestamp = timestamp;
            sample.isShake = isShake;
            sample.next = null;
            if (tail != null) {
                tail.next = sample;
            }
            tail = sample;
            if (head == null) {
                head = sample;
            }
            size += 1;
            if (isShake) {
                shakeCount += 1;
            }
        }

        /**
         * Returns every node to the pool, so later samples reuse them rather than allocating new
         * nodes.
         */
        void clear() {
            Sample sample = head;
            while (sample != null) {
                head = sample.next;
                pool.recycle(sample);
                sample = head;
            }
            tail = null;
            size = 0;
            shakeCount = 0;
        }

        void trimOld(long startTimestamp) {
            // Keep at least four samples in the window
            while (size >= 4) {
                Sample head = this.head;
                // Comparing by difference rather than with a direct < keeps the order correct even
                // if the nanosecond values wrap around.
                if (head == null || startTimestamp - head.timestamp <= 0) {
                    break;
                }
                if (head.isShake) {
                    shakeCount -= 1;
                }
                size -= 1;
                this.head = head.next;
                if (this.head == null) {
                    tail = null;
                }
                pool.recycle(head);
            }
        }

        boolean isShaking() {
            if (tail == null || head == null) {
                return false;
            }
            long duration = tail.timestamp - head.timestamp;
            // The window must span at least 0.25 s
            if (duration < 250000000L) {
                return false;
            }
            // About three quarters of the samples must be shakes
            return shakeCount >= (size >> 1) + (size >> 2);
        }
    }
    // endregion

    // region Object Pools
    static final class SamplePool {
        private Sample pooledInstance;

        /**
         * Reuses the node at the head of the free list when one exists and allocates only when the
         * pool is empty.
         */
        Sample obtain() {
            if (pooledInstance == null) {
                return new Sample();
            } else {
                Sample next = pooledInstance;
                pooledInstance = next.next;
                return next;
            }
        }

        /**
         * Overwrites the node's next field, so the node must already be unlinked from the window.
         */
        void recycle(Sample sample) {
            sample.next = pooledInstance;
            pooledInstance = sample;
        }

    }

    static final class Sample {
        long timestamp;
        boolean isShake;
        Sample next;
    }
    // endregion

    // region Constructors
    public ShakeDetector(ShakeListener listener) {
        this(listener, null);
    }

    /**
     * With no handler a dedicated "JalvibexShakeDetector" handler is created, and sensor callbacks
     * run on its thread.
     */
    public ShakeDetector(ShakeListener listener, Handler handler) {
        this.listener = listener;
        if (handler == null) {
            this.handler = ThreadHelper.newHandler("JalvibexShakeDetector");
        } else {
            this.handler = handler;
        }
    }
    // endregion

    // region Sensor Event Management
    private SensorManager getSensorManager() {
        if (sensorManager == null) {
            Context context = AppContextProvider.getContext();
            if (context == null) {
                return null;
            }
            try {
                sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            } catch (Throwable t) {
                Logger.logError(TAG, "Failed to obtain sensor manager", t);
                return null;
            }
        }
        return sensorManager;
    }

    private boolean isShakeEvent(SensorEvent event) {
        // Computes the squared magnitude, so no square root is needed.
        double acceleration = event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2];
        return acceleration > shakeThreshold * shakeThreshold;
    }

    /**
     * @param sensitivity: the sensitivity parameter used for shake detection.
     * @return true if sensor event was started
     */
    public boolean start(Sensitivity sensitivity) {
        // A second call returns true at once and ignores the new sensitivity until stop is called.
        if (sensor != null) {
            return true;
        }
        SensorManager manager = getSensorManager();
        if (manager == null) {
            return false;
        }

        sensor = manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        if (sensor != null) {
            int sensorDelay = sensitivity.getSensorDelay();
            // Sensor callbacks, and therefore onShake, run on the handler's thread.
            manager.registerListener(this, sensor, sensorDelay, handler);
        }

        // Returns false when the device has no accelerometer. sensor then stays null, so a later
        // start tries again.
        return sensor != null;
    }

    /**
     * Also forgets the cached manager, so the next start fetches it again.
     */
    public void stop() {
        if (sensor != null) {
            synchronized (window) {
                window.clear();
            }
            if (sensorManager != null) {
                sensorManager.unregisterListener(this, sensor);
                sensorManager = null;
            }
            sensor = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        boolean isShake = isShakeEvent(event);
        boolean shaking;
        // The lock covers the add, the check and the clear, so a concurrent stop cannot empty the
        // window part way through a check.
        synchronized (window) {
            window.addSample(event.timestamp, isShake);
            shaking = window.isShaking();
            if (shaking) {
                // Clearing the window means the next report needs a fresh quarter second of mostly
                // shake samples.
                window.clear();
            }
        }
        if (shaking) {
            // The listener is called after the lock is released, so a slow or re-entrant listener
            // cannot block sensor updates or stop.
            listener.onShake();
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
        // NO OP
    }
    // endregion

    public interface ShakeListener {

        void onShake();

    }

    public enum Sensitivity {

        LOW,
        MEDIUM,
        HIGH,
        HIGHEST;

        /**
         * Maps each level to an Android sensor rate. A faster rate puts more samples into each
         * half-second window.
         */
        public int getSensorDelay() {
            switch (this) {
                case HIGHEST:
                    return SensorManager.SENSOR_DELAY_FASTEST;
                case HIGH:
                    return SensorManager.SENSOR_DELAY_GAME;
                case MEDIUM:
                    return SensorManager.SENSOR_DELAY_UI;
                case LOW:
                default:
                    return SensorManager.SENSOR_DELAY_NORMAL;
            }
        }

    }

}
