package com.jalvibex.library.ndk.tombstone.core;

/** A heap error that a memory tool caught. */
public final class MemoryError
{
    public enum Tool
    {
        GWP_ASAN, SCUDO
    }

    public enum Type
    {
        UNKNOWN, USE_AFTER_FREE, DOUBLE_FREE, INVALID_FREE, BUFFER_OVERFLOW, BUFFER_UNDERFLOW
    }

    public Tool tool = Tool.GWP_ASAN;
    public Type type = Type.UNKNOWN;
    public HeapObject heap;
}
