package com.jalvibex.library.capture;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.JalvibexContextProvider;
import com.jalvibex.library.contracts.capture.JalvibexCaptureDataEntryProvider;
import com.jalvibex.library.contracts.capture.annotation.JalvibexCaptureValueProducerName;
import com.jalvibex.library.contracts.options.OptionsContainer;
import com.jalvibex.library.shared.logging.JalvibexLogger;
import com.jalvibex.library.shared.threading.JalvibexHandlerWrapper;
import com.jalvibex.library.shared.threading.JalvibexHandlers;
import com.jalvibex.library.shared.util.TimeUtils;

/**
 * <p><strong>Class {@code JalvibexCaptureValueProducer<T>} is a base class for all capture value producers.
 * It provides basic functionality for production of values.
 * It uses a JalvibexCaptureDataEntryProvider of generic type T to obtain new instances of the new values,
 * populates these instances with freshly generated value and sends it to its listener.</strong></p>
 * @param <T> Generic type of value container
 */
public abstract class JalvibexCaptureValueProducer<T extends JalvibexCaptureDataEntryBase> {
    protected final String componentName;
    /**
     * Events handler by default. setHandler() replaces it for initial values and broadcast
     * delivery.
     */
    protected Handler handler = JalvibexHandlers.getEvents();
    protected OptionsContainer options;

    protected JalvibexCaptureDataEntryProvider entryProvider;
    protected NewValueListener valueListener;
    protected BroadcastReceiver broadcastReceiver;

    @Nullable
    private String resolveComponentName() {
        Class cls = this.getClass();
        if (cls.isAnnotationPresent(JalvibexCaptureValueProducerName.class) == false) {
            return null;
        }

        JalvibexCaptureValueProducerName annotation = (JalvibexCaptureValueProducerName) (cls.getAnnotation(JalvibexCaptureValueProducerName.class));
        if (annotation == null) {
            return null;
        }

        return annotation.value();
    }

    protected JalvibexCaptureValueProducer() {
        // Resolved once here. It is null when the class has no JalvibexCaptureValueProducerName
        // annotation.
        this.componentName = this.resolveComponentName();
    }

    public void setHandler(@NonNull Handler handler) {
        this.handler = handler;
    }

    @CallSuper
    public void start(@NonNull OptionsContainer options, long timestamp) {
        this.options = options;
        // setInitialValue runs through the handler, not directly on the calling thread.
        JalvibexHandlerWrapper.runOn(handler, () -> setInitialValue(timestamp));
    }

    @CallSuper
    public void stop(long timestamp) {
        // The broadcast receiver is left registered. Subclasses unregister it themselves.
        this.options = null;
    }

    protected abstract void setInitialValue(long timestamp);

    protected void createAndRegisterBroadcastReceiver(@Nullable String... actions) {
        // Only one receiver per producer. Later calls are ignored until
        // unregisterBroadcastReceiver() clears the field.
        if (broadcastReceiver != null) {
            return;
        }

        if (actions == null) {
            return;
        }

        // The field is set before the context check and cleared again if registration does not
        // happen, so a later call can try again.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                JalvibexCaptureValueProducer.this.onBroadcastReceived(context, intent);
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        for (String action : actions) {
            // Null actions in the varargs are skipped instead of being added to the filter.
            if (action == null) {
                continue;
            }

            intentFilter.addAction(action);
        }

        Context context = getContext();
        if (context == null) {
            JalvibexLogger.w("JalvibexCaptureValueProducer", "No context to register broadcast receiver");
            broadcastReceiver = null;
            return;
        }

        try {
            if (Build.VERSION.SDK_INT >= 33) {
                // On API 33 and above the receiver is registered as not exported, so only
                // broadcasts from the app itself or the system reach it. onReceive runs on
                // handler.
                context.registerReceiver(broadcastReceiver, intentFilter, null, handler, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(broadcastReceiver, intentFilter, null, handler);
            }
        } catch (Throwable t) {
            JalvibexLogger.e("JalvibexCaptureValueProducer", "Failed to register receiver", t);
            broadcastReceiver = null;
        }
    }

    protected void unregisterBroadcastReceiver() {
        if (broadcastReceiver == null) {
            return;
        }

        try {
            Context context = getContext();
            if (context != null) {
                // Errors such as unregistering a receiver that was never registered are ignored.
                // The field is cleared either way so a new receiver can be made.
                context.unregisterReceiver(broadcastReceiver);
            }
        } catch (Throwable t) {
        }

        broadcastReceiver = null;
    }

    protected void onBroadcastReceived(@NonNull Context context, @NonNull Intent intent) {
    }

    public interface NewValueListener<T> {
        void onValueUpdated(long timestamp, @NonNull String producerName, @NonNull T value);
    }

    /**
     * Sets new object provider that will be used to obtain containers for produced values.
     * @param entryProvider instance of object provider
     */
    public void setNewObjectProvider(@NonNull JalvibexCaptureDataEntryProvider<T> entryProvider) {
        this.entryProvider = entryProvider;
    }

    /**
     * Sets listener for produced values
     * @param valueListener instance of listener
     */
    public void setValueUpdateListener(@Nullable NewValueListener<T> valueListener) {
        this.valueListener = valueListener;
    }

    protected void sendNewValueAndNotify(@Nullable T newValue) {
        sendNewValueAndNotify(0, newValue);
    }

    protected void sendNewValueAndNotify(long timestamp, @Nullable T newValue) {
        if (newValue == null) {
            return;
        }

        if (this.valueListener == null) {
            return;
        }

        long valueTimestamp = newValue.timestamp;
        // Precedence: a positive explicit timestamp wins, then the entry's own timestamp, then the
        // current time. For example, (0, entry with timestamp 0) is reported at
        // monotonicWallTimeMillis().
        if (timestamp > 0) {
            valueTimestamp = timestamp;
        }
        if (valueTimestamp <= 0) {
            valueTimestamp = TimeUtils.monotonicWallTimeMillis();
        }
        this.valueListener.onValueUpdated(valueTimestamp, this.componentName, newValue);
    }

    /**
     * Returns common application context provided by {@link JalvibexContextProvider} as a convenience method for sub-classes.
     * @return common application context
     */
    protected Context getContext() {
        return JalvibexContextProvider.getContext();
    }

    @Nullable
    protected T newValueContainer() {
        if (this.entryProvider == null) {
            return null;
        }

        // Null when no provider is set. Callers must handle a missing container.
        return (T)this.entryProvider.newDataEntry();
    }
}
