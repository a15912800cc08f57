package com.jalvibex.library;

/**
 * Header lines that logcat prints at the start of each log buffer.
 */
abstract class LogBufferNames
{
    /**
     * Text matches logcat's own header lines character for character, one per buffer: main,
     * system, crash.
     */
    static final String[] BUFFER_HEADERS = {
                                            "--------- beginning of main",
                                            "--------- beginning of system",
                                            "--------- beginning of crash"
                                           };
}
