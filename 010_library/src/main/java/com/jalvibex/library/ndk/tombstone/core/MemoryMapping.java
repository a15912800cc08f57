package com.jalvibex.library.ndk.tombstone.core;

/** One mapping of the crashed process's address space. */
public final class MemoryMapping
{
    public long beginAddress;
    public long endAddress;
    public long offset;
    public boolean read;
    public boolean write;
    public boolean execute;
    public String mappingName = "";
    public String buildId = "";
    public long loadBias;
}
