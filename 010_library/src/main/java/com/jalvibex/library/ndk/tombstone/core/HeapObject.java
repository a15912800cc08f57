package com.jalvibex.library.ndk.tombstone.core;

import java.util.ArrayList;
import java.util.List;

/** The heap allocation a memory error is about. */
public final class HeapObject
{
    public long address;
    public long size;
    public long allocationTid;
    public final List<BacktraceFrame> allocationBacktrace = new ArrayList<>();
    public long deallocationTid;
    public final List<BacktraceFrame> deallocationBacktrace = new ArrayList<>();
}
