/*
 * Base for components that may start only when their controlling boolean options are all true. The
 * name and option keys are taken once from subclass hooks at construction. start stores the
 * options container, recomputes enabled from it and marks the component started only when enabled,
 * while stop clears started. The flags are volatile so other threads see their latest values.
 */
package com.jalvibex.library.shared.types;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.ControllableComponent;
import com.jalvibex.library.contracts.options.OptionsContainer;
import com.jalvibex.library.shared.logging.JalvibexLogger;

//thread safe
public abstract class CommonControllableComponent implements ControllableComponent {

    private final String componentName;
    private final String[] controllingOptions;
    private volatile boolean enabled = true;
    private volatile boolean started = false;

    private OptionsContainer options;

    /**
     * Both hooks run during construction, before subclass field initializers, so their results
     * must not depend on subclass instance fields.
     */
    protected CommonControllableComponent() {
        componentName = getComponentNameInternal();
        this.controllingOptions = getControllingOptionsInternal();
    }

    //thread safe
    @Override
    @CallSuper
    public void start(@NonNull OptionsContainer options, long startSessionTimestampUs) {
        this.options = options;
        // Computed after options is stored because the check reads that field.
        enabled = getControllingOptionsState();
        if (enabled) {
            started = true;
        }
    }

    //thread safe
    @Override
    @CallSuper
    public void stop(long stopSessionTimestampUs, boolean forceStop) {
        started = false;
    }

    //thread safe
    @Override
    public final boolean isStarted() {
        return started;
    }

    //thread safe
    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    //thread safe
    @Nullable
    @Override
    public OptionsContainer getOptions() {
        return options;
    }

    //thread safe
    @NonNull
    @Override
    public String getComponentName() {
        return componentName;
    }

    //thread safe
    protected boolean getControllingOptionsState() {
        // No controlling options means the component is enabled, even without an options
        // container.
        if (controllingOptions == null || controllingOptions.length == 0) {
            return true;
        }

        if (options == null) {
            JalvibexLogger.w("CommonControllableComponent", "Missing options container. " +
                    "Component cannot be started: " + componentName);
            return false;
        }

        // Starts true and is ANDed with each option; a missing or non-Boolean value forces false,
        // but the loop continues so each bad option is logged. Example: keys a=true and b="yes"
        // give false with one warning.
        boolean state = true;

        for (String controllingOption : controllingOptions) {
            Object value = options.getOption(controllingOption);
            if (value instanceof Boolean) {
                state = state && ((boolean) value);
            } else {
                state = false;
                JalvibexLogger.w("CommonControllableComponent", "Invalid controlling option value type. Expected boolean, got "
                        + (value == null ? "null" : value.getClass().getSimpleName()) + ". " +
                        "Component cannot be started: " + componentName);
            }
        }

        return state;
    }

    @NonNull
    protected abstract String getComponentNameInternal();

    @Nullable
    protected abstract String[] getControllingOptionsInternal();
}
