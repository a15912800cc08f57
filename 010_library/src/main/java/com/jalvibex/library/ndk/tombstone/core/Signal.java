package com.jalvibex.library.ndk.tombstone.core;

/** The signal that ended the process. */
public final class Signal
{
    public int number;
    public String name = "";
    public int code;
    public String codeName = "";
    public boolean hasSender;
    public int senderUid;
    public int senderPid;
    public boolean hasFaultAddress;
    public long faultAddress;
}
