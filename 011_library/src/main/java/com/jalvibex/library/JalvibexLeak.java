/*
 * Registers leak-detection options and a single Leak extension instance. On launch, it creates
 * memory and thread detection providers as those options direct and adds them to the shared
 * detection coordinator. The watch and report calls forward to the memory provider. They do
 * nothing while that provider is absent, which is the case before launch, after stop, or when
 * memory detection is switched off. stop removes whichever providers were added and clears them,
 * so a later launch builds fresh ones.
 */
package com.jalvibex.library;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.jalvibex.library.contracts.detection.JalvibexDetectionDataHandler;
import com.jalvibex.library.contracts.extensions.Extension;
import com.jalvibex.library.contracts.extensions.Leak;
import com.jalvibex.library.contracts.options.OptionsContainer;
import com.jalvibex.library.detection.JalvibexDetectionCoordinator;
import com.jalvibex.library.leak.MemoryLeakMode;
import com.jalvibex.library.leak.contracts.options.LeakOptions;
import com.jalvibex.library.leak.detection.JalvibexDetectionMemoryLeak;
import com.jalvibex.library.leak.detection.JalvibexDetectionThreadLeak;
import com.jalvibex.library.options.JalvibexOptionsFactory;

public final class JalvibexLeak implements Leak {

    /**
     * Type key checked against JalvibexExtensions, so a repeated registerLeakExtension call does
     * not add another instance.
     */
    private static final Class<? extends Extension> ID = Leak.class;
    /**
     * Static, so repeated calls skip option registration once it has completed. It is set only
     * after all four options have been registered.
     */
    private static volatile boolean sCustomOptionsRegistered = false;

    private volatile boolean mLaunched = false;
    private volatile JalvibexDetectionMemoryLeak mMemoryProvider;
    private volatile JalvibexDetectionThreadLeak mThreadProvider;

    /**
     * Registers the leak custom options and, if not yet registered, the Leak extension.
     * Called by {@link com.jalvibex.library.JalvibexLeakInitProvider}.
     */
    public static void registerLeakExtension() {
        registerCustomOptions();
        if (!JalvibexExtensions.isExtensionRegistered(ID)) {
            JalvibexExtensions.registerExtension(new JalvibexLeak());
        }
    }

    private static void registerCustomOptions() {
        if (sCustomOptionsRegistered) return;

        // Defaults: memory leak detection on, mode FAST, deep sample rate taken from LeakOptions,
        // and thread leak detection off.
        JalvibexOptionsFactory.registerCustomOption(
                "com.jalvibex.option.detect.memory_leaks", Boolean.class, Boolean.TRUE);
        JalvibexOptionsFactory.registerCustomOption(
                "com.jalvibex.option.detect.memory_leaks.mode", MemoryLeakMode.class, MemoryLeakMode.FAST);
        JalvibexOptionsFactory.registerCustomOption(
                "com.jalvibex.option.detect.memory_leaks.deep_sample_rate", Float.class, LeakOptions.MEMORY_DEEP_SAMPLE_RATE_DEFAULT);
        JalvibexOptionsFactory.registerCustomOption(
                "com.jalvibex.option.detect.thread_leaks", Boolean.class, Boolean.FALSE);

        sCustomOptionsRegistered = true;
    }

    @VisibleForTesting
    JalvibexLeak() {
    }

    @NonNull
    @Override
    public Class<? extends Extension> getType() {
        return Leak.class;
    }

    @Override
    public void watchObject(@NonNull Object target, @Nullable String tag) {
        // Reads the volatile field once into a local, so the null check and the call use the same
        // reference even if stop clears the field in between.
        JalvibexDetectionMemoryLeak expert = mMemoryProvider;
        if (expert != null) {
            expert.watchObject(target, tag);
        }
    }

    @Override
    public void watchNavController(@NonNull Object navController) {
        JalvibexDetectionMemoryLeak memoryExpert = mMemoryProvider;
        if (memoryExpert != null) {
            memoryExpert.watchNavController(navController);
        }
    }

    @Override
    @Nullable
    public Object watchComposition(@NonNull Object composition) {
        JalvibexDetectionMemoryLeak expert = mMemoryProvider;
        // Returns null when no memory provider exists, as the nullable return of watchComposition
        // allows.
        return expert != null ? expert.watchComposition(composition) : null;
    }

    @Override
    public void reportStrictModeViolation(@NonNull Throwable violation) {
        JalvibexDetectionMemoryLeak memoryExpert = mMemoryProvider;
        if (memoryExpert != null) {
            memoryExpert.reportStrictModeViolation(violation);
        }
    }

    @Override
    public void launch(@NonNull OptionsContainer options) {
        if (mLaunched) return;

        final JalvibexDetectionCoordinator coordinator = JalvibexDetectionCoordinator.getInstance();
        final JalvibexDetectionDataHandler dataHandler = coordinator.getDataHandler();
        // Without a data handler nothing is created and mLaunched stays false, so a later launch
        // call tries again.
        if (dataHandler == null) return;

        // The second argument is passed as the default, and the result is cast to Boolean and
        // unboxed.
        final boolean memoryEnabled = (Boolean) options.getOption(
                "com.jalvibex.option.detect.memory_leaks",
                Boolean.TRUE);
        if (memoryEnabled) {
            mMemoryProvider = new JalvibexDetectionMemoryLeak(dataHandler);
            coordinator.addProvider(mMemoryProvider);
        }

        final boolean threadEnabled = (Boolean) options.getOption(
                "com.jalvibex.option.detect.thread_leaks",
                Boolean.FALSE);
        if (threadEnabled) {
            mThreadProvider = new JalvibexDetectionThreadLeak(dataHandler);
            coordinator.addProvider(mThreadProvider);
        }

        // Set last. Any launch call after this point returns at once without adding duplicate
        // providers.
        mLaunched = true;
    }

    @Override
    public void stop() {
        if (!mLaunched) return;
        // Cleared before the providers are removed, so launch can run again once stop returns.
        mLaunched = false;

        final JalvibexDetectionCoordinator coordinator = JalvibexDetectionCoordinator.getInstance();
        if (mMemoryProvider != null) {
            coordinator.removeProvider(mMemoryProvider);
            // Nulling the field makes the watch and report calls no-ops from here on and lets the
            // next launch create a new provider.
            mMemoryProvider = null;
        }
        if (mThreadProvider != null) {
            coordinator.removeProvider(mThreadProvider);
            mThreadProvider = null;
        }
    }
}
