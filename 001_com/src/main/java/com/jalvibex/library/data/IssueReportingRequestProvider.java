package com.jalvibex.library.data;

/**
 * Hands out a reporting request that may be created after the holder of the provider.
 */
public interface IssueReportingRequestProvider {
    IssueReportingRequest get();
}
