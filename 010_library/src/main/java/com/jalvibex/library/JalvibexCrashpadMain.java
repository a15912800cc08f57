/*
 * Runs in its own process and starts a native crash handler from the command line. mainImpl pulls
 * the handler library path out of the arguments, loads that library with System.load, then passes
 * the other double-dash arguments to the native crashpadMain. The load has to come first, because
 * the JNI binding for crashpadMain is resolved from that library. main wraps mainImpl so that any
 * Throwable is logged and never propagates.
 */
package com.jalvibex.library;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public final class JalvibexCrashpadMain {

    private static final String TAG = "JalvibexCrashpadMain";
    private static final String HANDLER_LIBRARY_ARG_PREFIX = "--jalvibex-handler-library=";

    private JalvibexCrashpadMain() {
    }

    // Loads the Crashpad handler library named by --jalvibex-handler-library= and forwards the
    // remaining "--" arguments to its native entry point.
    public static void main(String[] args) {
        try {
            mainImpl(args);
        } catch (Throwable t) {
            Log.e(TAG, "main() threw", t);
        }
    }

    private static void mainImpl(String[] args) {
        // A null args array counts as empty, so both loops run zero times and the missing-argument
        // branch returns.
        int argc = args == null ? 0 : args.length;
        String handlerLibraryPath = null;
        // Only the first matching argument is used because of the break. For example,
        // "--jalvibex-handler-library=/data/h.so" yields "/data/h.so".
        for (int i = 0; i < argc; i++) {
            String arg = args[i];
            if (arg != null && arg.startsWith(HANDLER_LIBRARY_ARG_PREFIX)) {
                handlerLibraryPath = arg.substring(HANDLER_LIBRARY_ARG_PREFIX.length());
                break;
            }
        }

        // A bare prefix with nothing after it gives an empty path and is rejected here as well.
        if (handlerLibraryPath == null || handlerLibraryPath.isEmpty()) {
            Log.e(TAG, "Missing " + HANDLER_LIBRARY_ARG_PREFIX + " argument; Crashpad handler cannot start");
            return;
        }

        try {
            System.load(handlerLibraryPath);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to load Crashpad handler library at " + handlerLibraryPath, e);
            return;
        }

        List<String> crashpadArgs = new ArrayList<>(argc);
        for (int i = 0; i < argc; i++) {
            String arg = args[i];
            // Null entries, the library argument itself, and entries without a leading "--" are
            // dropped. For example, {"--a=1", "x", "--jalvibex-handler-library=/h.so"} forwards
            // only {"--a=1"}.
            if (arg != null && !arg.startsWith(HANDLER_LIBRARY_ARG_PREFIX) && arg.startsWith("--")) {
                crashpadArgs.add(arg);
            }
        }

        // The int returned by the native entry point is discarded.
        crashpadMain(crashpadArgs.toArray(new String[0]));
    }

    @SuppressWarnings("unused")
    private static native int crashpadMain(String[] args);
}
