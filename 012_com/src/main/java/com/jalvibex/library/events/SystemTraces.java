/*
 * Key strings under which system traces are stored and looked up, plus a PREFIX constant; the
 * lifecycle handler in this package uses APP_STATE, CURRENT_VIEW and CAPTURE.
 */
package com.jalvibex.library.events;

public class SystemTraces {
    public final static String PREFIX = "system.";

    public final static String CURRENT_VIEW = "view";
    public final static String TOTAL_CPU_USAGE = "cpu";
    public final static String APP_CPU_USAGE = "app_cpu";
    public final static String RAM_MEMORY_SYSTEM_FREE = "ram_mem_system_free";
    public final static String DISK_MEMORY_FREE = "disk_mem_free";
    public final static String SD_CARD_TOTAL = "sd_card_total";
    public final static String SD_CARD_FREE = "sd_card_free";
    public final static String NETWORK_STATUS = "network";
    public final static String APP_STATE = "app_state";
    public final static String ORIENTATION = "orientation";
    public final static String CAPTURE = "capture";
    public final static String SCALED_DENSITY = "scaled_density";
}
