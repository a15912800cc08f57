package com.jalvibex.library;

import com.jalvibex.library.data.DiskMemoryLevel;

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
        this.limited = core.isDiskLimited();
        this.level = core.getDiskMemoryLevel();
    }

    /**
     * Both fields start unset, so call update first; healthy needs a normal level and no disk
     * limit.
     */
    public boolean isHealthy() {
        return DiskMemoryLevel.isNormal(this.level) && !this.limited;
    }
}
