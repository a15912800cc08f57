/*
 * Groups value producers that share one handler and sends every value they produce to onNewValue.
 * registerProducers gives each producer the same listener and entry provider and stores it. start
 * and stop then call every stored producer in the order it was registered, under the same lock as
 * registration.
 */
package com.jalvibex.library.capture;

import android.os.Handler;

import androidx.annotation.NonNull;

import com.jalvibex.library.contracts.capture.JalvibexCaptureDataEntryProvider;
import com.jalvibex.library.contracts.options.OptionsContainer;

import java.util.ArrayList;
import java.util.List;

public abstract class JalvibexCaptureValueProducerContainer<T extends JalvibexCaptureDataEntryBase> {
    private final Object lock = new Object();
    /**
     * A single method-reference listener is shared by all producers, so every value reaches
     * onNewValue.
     */
    private final JalvibexCaptureValueProducer.NewValueListener<T> valueListener = this::onNewValue;

    protected final Handler handler;
    /**
     * Holds JalvibexCaptureValueProducer instances and is changed only under lock.
     */
    protected final ArrayList producers = new ArrayList();

    protected JalvibexCaptureValueProducerContainer(@NonNull Handler handler) {
        this.handler = handler;
    }

    protected abstract void onNewValue(long timestamp, @NonNull String producerName, @NonNull T container);

    public List<JalvibexCaptureValueProducer<?>> getProducers() {
        // Returns the internal list itself rather than a copy, and does so without taking the
        // lock.
        return producers;
    }

    public void start(@NonNull OptionsContainer options, long timestamp) {
        synchronized (lock) {
            for (JalvibexCaptureValueProducer producer : (ArrayList<JalvibexCaptureValueProducer>) producers) {
                producer.start(options, timestamp);
            }
        }
    }

    public void stop(long timestamp) {
        synchronized (lock) {
            for (JalvibexCaptureValueProducer producer : (ArrayList<JalvibexCaptureValueProducer>) producers) {
                producer.stop(timestamp);
            }
        }
    }

    /**
     * A start call only reaches producers registered before it, so later producers are not started
     * by an earlier call.
     */
    protected void registerProducers(@NonNull List<JalvibexCaptureValueProducer<T>> producers, @NonNull JalvibexCaptureDataEntryProvider<T> provider) {
        synchronized (lock) {
            for (JalvibexCaptureValueProducer<T> producer : producers) {
                producer.setValueUpdateListener(valueListener);
                producer.setNewObjectProvider(provider);
                this.producers.add(producer);
            }
        }
    }
}
