/*
 * Keeps a process-wide singleton, created lazily with double-checked locking on a volatile field.
 * IssueReportingRequest registers itself when it opens and unregisters when opening fails or when
 * it completes. complete() reads the per-UUID count to decide whether the shared data folder can
 * go. Every public method locks mSyncObject, so counts and the set change together.
 */
package com.jalvibex.library.data;

import com.jalvibex.library.attachment.ExtendedReport;

import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.WeakHashMap;

// Tracks active IssueReportingRequest instances and how many of them share each UUID
public final class IssueReportingRequestManager {

    private static volatile IssueReportingRequestManager sInstance = null;

    private final Object mSyncObject = new Object();
    /**
     * Weak keys let unreachable requests fall out of the set. The counts below are ordinary strong
     * entries, so they drop only through unregisterRequest.
     */
    private final Set<IssueReportingRequest> mRequests = Collections.newSetFromMap(new WeakHashMap<IssueReportingRequest, Boolean>());
    /**
     * Counts per UUID. A key exists only while its count is at least 1.
     */
    private final HashMap<String, Integer> mRequestsCounts = new HashMap<>();
    private final WeakHashMap<ExtendedReport, IssueReportingRequest> mExtendedReportsToReportingRequests = new WeakHashMap<>();

    private IssueReportingRequestManager() {
    }

    public static IssueReportingRequestManager getInstance() {
        if (sInstance == null) {
            synchronized (IssueReportingRequestManager.class) {
                if (sInstance == null) {
                    sInstance = new IssueReportingRequestManager();
                }
            }
        }

        return sInstance;
    }

    private void incrementRequestCount(String key) {
        synchronized (mSyncObject) {
            Integer count = mRequestsCounts.get(key);
            // No check for an instance already in the set: registering the same object twice adds
            // one set entry but raises the count by 2.
            count = count == null ? 1 : count + 1;
            mRequestsCounts.put(key, count);
        }
    }

    private void decrementRequestCount(String key) {
        synchronized (mSyncObject) {
            Integer count = mRequestsCounts.get(key);

            // Unregistering a UUID with no count does nothing. Removing the key at zero keeps
            // isRequestActive(String) and hasActiveRequests() in step with the counts.
            if (count != null) {
                count = count - 1;
                if (count <= 0) {
                    mRequestsCounts.remove(key);
                }
                else {
                    mRequestsCounts.put(key, count);
                }
            }
        }
    }

    public void registerRequest(IssueReportingRequest request) {
        synchronized (mSyncObject) {
            mRequests.add(request);
            incrementRequestCount(request.UUID);
        }
    }

    public void unregisterRequest(IssueReportingRequest request) {
        synchronized (mSyncObject) {
            mRequests.remove(request);
            decrementRequestCount(request.UUID);
        }
    }

    public boolean isRequestActive(IssueReportingRequest request) {
        synchronized (mSyncObject) {
            return mRequests.contains(request);
        }
    }

    public boolean isRequestActive(String uuid) {
        synchronized (mSyncObject) {
            return mRequestsCounts.containsKey(uuid);
        }
    }

    public boolean hasActiveRequests() {
        synchronized (mSyncObject) {
            return !mRequestsCounts.isEmpty();
        }
    }

    public int getActiveInstancesCount(String uuid) {
        synchronized (mSyncObject) {
            Integer count = mRequestsCounts.get(uuid);
            return count == null ? 0 : count;
        }
    }
}
