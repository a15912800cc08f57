package com.jalvibex.library.ndk.tombstone.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A native crash record as Android's debuggerd writes it (its tombstone protobuf message), read by
 * {@link com.jalvibex.library.ndk.tombstone.wire.TombstoneDecoder}. Absent fields keep proto3 defaults.
 */
public final class Tombstone
{
    /** The CPU architecture of the crashed process. */
    public enum Architecture
    {
        ARM32, ARM64, X86, X86_64, RISCV64, NONE
    }

    public Architecture arch = Architecture.ARM32;
    public Architecture guestArch = Architecture.ARM32;
    public String buildFingerprint = "";
    public String revision = "";
    public String timestamp = "";
    public int pid;
    public int tid;
    public int uid;
    public String selinuxLabel = "";
    public final List<String> commandLine = new ArrayList<>();
    public int processUptime;
    public Signal signal;
    public String abortMessage = "";
    public final List<CrashDetail> crashDetails = new ArrayList<>();
    public final List<Cause> causes = new ArrayList<>();
    public final Map<Integer, TombstoneThread> threads = new HashMap<>();
    public final Map<Integer, TombstoneThread> guestThreads = new HashMap<>();
    public final List<MemoryMapping> memoryMappings = new ArrayList<>();
    public final List<LogBuffer> logBuffers = new ArrayList<>();
    public final List<FD> openFds = new ArrayList<>();
    public int pageSize;
    public boolean hasBeen16kbMode;
}
