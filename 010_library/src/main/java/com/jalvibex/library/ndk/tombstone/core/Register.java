package com.jalvibex.library.ndk.tombstone.core;

/** One CPU register of a thread. */
public final class Register
{
    public String name = "";
    public long value;
}
