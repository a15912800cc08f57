package com.jalvibex.library.ndk.tombstone.core;

import java.util.ArrayList;
import java.util.List;

/** One thread of the crashed process. */
public final class TombstoneThread
{
    public int id;
    public String name = "";
    public final List<Register> registers = new ArrayList<>();
    public final List<BacktraceFrame> backtrace = new ArrayList<>();
    public long taggedAddrCtrl;
    public long pacEnabledKeys;
}
