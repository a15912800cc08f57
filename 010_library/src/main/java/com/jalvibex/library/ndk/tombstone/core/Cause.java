package com.jalvibex.library.ndk.tombstone.core;

/** A probable cause of the crash, as debuggerd worked it out. */
public final class Cause
{
    public String humanReadable = "";
    public MemoryError memoryError;
}
