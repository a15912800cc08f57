package com.jalvibex.library.ndk.tombstone.core;

import java.util.ArrayList;
import java.util.List;

/** A log buffer (main, system, crash, ...) with its last messages. */
public final class LogBuffer
{
    public String name = "";
    public final List<LogMessage> logs = new ArrayList<>();
}
