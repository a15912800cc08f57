package com.jalvibex.library.ndk.tombstone.core;

/** One log message of a log buffer. */
public final class LogMessage
{
    public String timestamp = "";
    public int pid;
    public int tid;
    public int priority;
    public String tag = "";
    public String message = "";
}
