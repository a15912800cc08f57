package com.jalvibex.library.ndk.tombstone.core;

/** One frame of a native backtrace. */
public final class BacktraceFrame
{
    public long relPc;
    public long pc;
    public long sp;
    public String functionName = "";
    public long functionOffset;
    public String fileName = "";
    public long fileMapOffset;
    public String buildId = "";
}
