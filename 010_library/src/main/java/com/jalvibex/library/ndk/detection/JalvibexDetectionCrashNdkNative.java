package com.jalvibex.library.ndk.detection;

/**
 * JNI declarations. The native library must be loaded before any call, otherwise each call throws
 * UnsatisfiedLinkError.
 */
final class JalvibexDetectionCrashNdkNative {
    private JalvibexDetectionCrashNdkNative() {
    }

    // Initialization
    @SuppressWarnings("unused")
    static native boolean jalvibexCrashInitializeNativeHandler();

    // Destruction
    @SuppressWarnings("unused")
    static native void jalvibexCrashDestroyNativeHandler();

    // Native controls
    @SuppressWarnings("unused")
    static native void jalvibexCrashSetNativeEnabled(boolean enabled, boolean tombstoneLogsEnabled);

    // Generation controls
    @SuppressWarnings("unused")
    static native void jalvibexCrashSetNativeCurrentGeneration(long generation);
    /**
     * Sets the capture generation separately from the current generation set above.
     */
    @SuppressWarnings("unused")
    static native void jalvibexCrashSetNativeCaptureGeneration(long generation);

    // Build UUID control
    @SuppressWarnings("unused")
    static native void jalvibexCrashSetNativeCurrentBuildUuid(String buildUuid);

    // Native data cleanup
    @SuppressWarnings("unused")
    static native void jalvibexCrashDeleteNativeCrashData();
    /**
     * Deletes data for one generation only, unlike jalvibexCrashDeleteNativeCrashData, which takes
     * no generation.
     */
    @SuppressWarnings("unused")
    static native void jalvibexCrashDeleteNativeCrashDataForGeneration(long generation);

    // Whether pending native crash reports exist on disk
    @SuppressWarnings("unused")
    static native boolean jalvibexCrashHasNativeReports();

    // Native directory
    @SuppressWarnings("unused")
    static native void jalvibexCrashSetNativeCrashesFolder(String folderPath);

    // Crashpad handler library path
    @SuppressWarnings("unused")
    static native void jalvibexCrashSetCrashpadHandlerLibraryPath(String libraryPath);

    // App classpath for the trampoline
    @SuppressWarnings("unused")
    static native void jalvibexCrashSetCrashpadClasspath(String classpath);

    // Re-arms the native handler with the given linker; returns whether it succeeded
    @SuppressWarnings("unused")
    static native boolean jalvibexCrashRearmWithLinker(String linkerPath, String installDir);

    // Marks whether a Java exception has been handled
    @SuppressWarnings("unused")
    static native void jalvibexCrashSetJavaExceptionHandled(boolean handled);

    // Main thread id mapping
    @SuppressWarnings("unused")
    static native void jalvibexCrashMapMainThreadId(long nativeTid);
}
