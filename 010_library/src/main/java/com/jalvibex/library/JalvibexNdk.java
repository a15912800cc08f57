/*
 * Registers the NDK crash-detection extension and its two options, then attaches a
 * JalvibexDetectionCrashNdk provider to the shared detection coordinator when launched.
 * registerNdkExtension sets the defaults for DetectAndReport and IncludeTombstoneLogs before it
 * registers the single extension instance. launch needs the coordinator's data handler to exist.
 * When reporting is off, launch only schedules recovery of earlier native reports and cleanup on a
 * pool thread, and leaves the extension unlaunched. stop undoes a successful launch by removing
 * the same provider from the coordinator.
 */
package com.jalvibex.library;

import androidx.annotation.NonNull;

import com.jalvibex.library.contracts.detection.JalvibexDetectionDataHandler;
import com.jalvibex.library.contracts.extensions.Extension;
import com.jalvibex.library.contracts.extensions.Ndk;
import com.jalvibex.library.contracts.options.OptionsContainer;
import com.jalvibex.library.detection.JalvibexDetectionCoordinator;
import com.jalvibex.library.ndk.contracts.options.NdkOptions;
import com.jalvibex.library.ndk.detection.JalvibexDetectionCrashNdk;
import com.jalvibex.library.options.JalvibexOptionsFactory;
import com.jalvibex.library.shared.threading.JalvibexHandlerWrapper;

public final class JalvibexNdk implements Ndk {
    private static final Class<? extends Extension> ID = Ndk.class;
    /**
     * Set only after both options are registered, so later calls return early without registering
     * them again.
     */
    private static volatile boolean sCustomOptionRegistered = false;

    public static void registerNdkExtension() {
        registerCustomOptions();

        // The extension is keyed by the Ndk.class ID, so repeated calls keep the first instance.
        if (!JalvibexExtensions.isExtensionRegistered(ID)) {
            JalvibexExtensions.registerExtension(new JalvibexNdk());
        }
    }

    private static void registerCustomOptions() {
        if (sCustomOptionRegistered) {
            return;
        }

        JalvibexOptionsFactory.registerCustomOption(NdkOptions.DetectAndReport , Boolean.class, true);
        JalvibexOptionsFactory.registerCustomOption(NdkOptions.IncludeTombstoneLogs, Boolean.class, false);

        sCustomOptionRegistered = true;
    }

    /**
     * True only between a launch that attached a provider and the next stop. Being volatile, a
     * value written on one thread is seen by the others.
     */
    private volatile boolean mLaunched = false;

    /**
     * Kept so that stop removes exactly the instance that launch added.
     */
    private JalvibexDetectionCrashNdk mProvider;

    private JalvibexNdk() {
    }

    @NonNull
    @Override
    public Class<? extends Extension> getType() {
        return ID;
    }

    @Override
    public void launch(@NonNull OptionsContainer options) {
        if (mLaunched) {
            return;
        }

        JalvibexDetectionCoordinator detectionCoordinator = JalvibexDetectionCoordinator.getInstance();
        JalvibexDetectionDataHandler dataHandler = detectionCoordinator.getDataHandler();
        // Returning here leaves mLaunched false, so a later launch call tries again.
        if (dataHandler == null) {
            // The extension was not initialized yet
            return;
        }

        // If the option was never set, the default here is true, matching the registered default.
        if (!options.getOption(NdkOptions.DetectAndReport, true)) {
            // Crash reporting in this session is disabled, but pending native reports from
            // previous sessions are still recovered and the native crash data cleaned up.
            JalvibexDetectionCrashNdk provider = new JalvibexDetectionCrashNdk(dataHandler);
            JalvibexHandlerWrapper.runOnPoolThread(provider::recoverPendingNativeReportsAndCleanup);
            return;
        }

        // Create provider instance
        mProvider = new JalvibexDetectionCrashNdk(dataHandler);

        //noinspection deprecation
        detectionCoordinator.addProvider(mProvider);

        // Set last, so every early return above leaves the extension able to launch later.
        mLaunched = true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public void stop() {
        if (!mLaunched) {
            return;
        }

        // Cleared first, so a second stop call returns at the check above.
        mLaunched = false;

        // Remove and release provider instance
        if (mProvider != null) {
            JalvibexDetectionCoordinator.getInstance().removeProvider(mProvider);
            mProvider = null;
        }
    }
}
