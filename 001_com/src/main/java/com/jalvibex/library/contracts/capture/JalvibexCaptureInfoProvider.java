package com.jalvibex.library.contracts.capture;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.options.OptionsContainer;

@Keep
public interface JalvibexCaptureInfoProvider {
    @NonNull
    JalvibexCaptureProcessState getCaptureState();

    @Nullable
    <C> C getContractImplementation(@NonNull Class<C> clazz);

    @Nullable
    OptionsContainer getCurrentOptions();
}
