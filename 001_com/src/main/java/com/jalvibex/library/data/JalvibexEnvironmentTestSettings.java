package com.jalvibex.library.data;

import com.jalvibex.library.shared.trackers.JalvibexTrackerStorage;

/**
 * Overrides for synthetic tests (SyntheticTestsAdapter): a set DiskMemoryLevel replaces the
 * measured one.
 */
public class JalvibexEnvironmentTestSettings {
    public JalvibexTrackerStorage.DiskMemoryLevel DiskMemoryLevel;
}
