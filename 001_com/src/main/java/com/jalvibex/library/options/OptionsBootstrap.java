package com.jalvibex.library.options;

/**
 * Registers the defaults of the SDK's own option keys once, before any container is made.
 */
final class OptionsBootstrap {
    private static volatile boolean initialized;

    private OptionsBootstrap() {
    }

    static synchronized void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;
        // Capture keeps the last 60 seconds unless the launch options say otherwise.
        OptionsRegistry.register("com.jalvibex.option.config.duration", Integer.class, 60);
    }
}
