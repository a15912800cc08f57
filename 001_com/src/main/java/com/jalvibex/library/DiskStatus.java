package com.jalvibex.library;

import com.jalvibex.library.shared.trackers.JalvibexTrackerStorage.DiskMemoryLevel;

public class DiskStatus {
    /**
     * The level of disk memory available
     */
    public DiskMemoryLevel level;

    /**
     * True if disk usage is limited.
     */
    public boolean limited;

    public DiskStatus() {

    }

    public void update(JalvibexCore core) {
        this.level = core.getDiskMemoryLevel();
        // The core disables video and logs once the level leaves normal.
        this.limited = !DiskMemoryLevel.isNormal(this.level);
    }

    /**
     * Both fields start unset, so call update first; healthy needs a normal level and no disk
     * limit.
     */
    public boolean isHealthy() {
        return DiskMemoryLevel.isNormal(this.level) && !this.limited;
    }
}
