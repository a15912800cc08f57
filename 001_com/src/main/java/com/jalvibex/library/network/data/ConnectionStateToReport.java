package com.jalvibex.library.network.data;

/**
 * Which stage of a connection is to be reported next.
 */
public enum ConnectionStateToReport {
    Before,
    Complete,
    Finished
}
