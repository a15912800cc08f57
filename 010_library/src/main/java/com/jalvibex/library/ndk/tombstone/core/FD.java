package com.jalvibex.library.ndk.tombstone.core;

/** An open file descriptor of the crashed process. */
public final class FD
{
    public int fd;
    public String path = "";
    public String owner = "";
    public long tag;
}
