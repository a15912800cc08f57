/*
 * Lazily created singleton that stores the current process id in the core resource store and later
 * checks whether the running process differs from the stored one.
 */
package com.jalvibex.library;

public final class ProcessGuard {
    private static volatile ProcessGuard instance;

    private ProcessGuard() {
    }

    /**
     * Double-checked locking. It relies on instance being volatile so other threads never see a
     * half-built object.
     */
    public static ProcessGuard getInstance() {
        if (instance == null) {
            synchronized (ProcessGuard.class) {
                if (instance == null) {
                    instance = new ProcessGuard();
                }
            }
        }
        return instance;
    }

    public void recordPid() {
        int currentPid = android.os.Process.myPid();
        JalvibexCore.getInstance().getResourceStore().setLastPid(currentPid);
    }

    /**
     * Compares the live pid with the one saved by recordPid. A stored value of 0 is treated as no
     * record, and the method returns false.
     */
    public boolean isOtherProcess() {
        int runningOnPid = android.os.Process.myPid();
        int launchedOnPid = JalvibexCore.getInstance().getResourceStore().getLastPid();

        if (launchedOnPid == 0) {
            return false;
        }

        return runningOnPid != launchedOnPid;
    }
}
