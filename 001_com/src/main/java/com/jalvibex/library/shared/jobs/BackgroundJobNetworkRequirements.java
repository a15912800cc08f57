/*
 * Network condition a scheduled job needs; it is mapped to a JobInfo network type when scheduling.
 */
package com.jalvibex.library.shared.jobs;

public enum BackgroundJobNetworkRequirements {
    NO,
    ANY_NETWORK,
    UNMETERED
}
