package com.jalvibex.library.ndk.tombstone.core;

/** A named detail that the app attached to its crash report. */
public final class CrashDetail
{
    public byte[] name = new byte[0];
    public byte[] data = new byte[0];
}
