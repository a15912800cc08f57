package com.jalvibex.library.contracts.capture;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.ControllableComponent;
import com.jalvibex.library.contracts.exchange.EventFilter;

import java.util.Map;

@Keep
public interface JalvibexCaptureDataProvider<T extends JalvibexCaptureDataEntry> extends ControllableComponent {
    boolean handleEvent(long timestamp, @NonNull String eventType, @Nullable Map<String, Object> attributes);

    <R> boolean setDataFilter(@NonNull Class<R> filterTargetType, @Nullable EventFilter<R> filterCallback);

    @Nullable
    <C> C getContractImplementation(@NonNull Class<C> contract);

    @Nullable
    T borrowEntry();

    void returnEntry(@NonNull JalvibexCaptureDataEntry entry);
}
