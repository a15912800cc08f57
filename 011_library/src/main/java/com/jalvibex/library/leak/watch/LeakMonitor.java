package com.jalvibex.library.leak.watch;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.leak.common.LeakInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Builds a per-instance key for each watched object and keeps side data under that key. Turns
 * retained objects into LeakInfo reports, at most one per signature per process.
 */
public final class LeakMonitor {

    @NonNull
    private final RetainedObjectWatcher mWatcher;

    @NonNull
    private final LeakReportSink mSink;

    /**
     * Never cleared, so a later leak with the same signature is dropped from watching but not
     * reported again.
     */
    private final Set<String> mReportedSignatures =
            Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>());

    private final Map<String, String> mCustomDescriptions = new ConcurrentHashMap<>();

    private final Map<String, String> mOwnerClasses = new ConcurrentHashMap<>();

    @Nullable
    private volatile Runnable mOnObjectWatched;

    public LeakMonitor(@NonNull RetainedObjectWatcher watcher, @NonNull LeakReportSink sink) {
        mWatcher = watcher;
        mSink = sink;
    }

    private void notifyObjectWatched() {
        // Read the volatile field once, so a concurrent setOnObjectWatched(null) cannot clear it
        // between the check and run().
        Runnable callback = mOnObjectWatched;
        if (callback != null) {
            callback.run();
        }
    }

    public void setOnObjectWatched(@Nullable Runnable onObjectWatched) {
        mOnObjectWatched = onObjectWatched;
    }

    /**
     * Drops the side data of objects no longer watched, mostly those collected normally, so the
     * maps do not grow and a reused identity hash does not pick up an old entry.
     */
    private void dropUnwatchedSideData() {
        Set<String> watched = mWatcher.getRetainedKeys();
        mCustomDescriptions.keySet().retainAll(watched);
        mOwnerClasses.keySet().retainAll(watched);
    }

    public void watch(@Nullable Object object, @NonNull String category) {
        watch(object, category, null);
    }

    public void watch(@Nullable Object object, @NonNull String category, @Nullable String ownerClass) {
        if (object == null) {
            return;
        }
        // Category plus identity hash, e.g. "fragment@12345".
        String instanceKey = category + '@' + System.identityHashCode(object);
        dropUnwatchedSideData();
        if (ownerClass != null) {
            mOwnerClasses.put(instanceKey, ownerClass);
        }
        mWatcher.watch(object, category, instanceKey);
        notifyObjectWatched();
    }

    public void watchObject(@Nullable Object object, @Nullable String description) {
        if (object == null) {
            return;
        }
        String instanceKey = "custom@" + System.identityHashCode(object);
        dropUnwatchedSideData();
        // An empty description is treated like null and nothing is stored.
        if (description != null && !description.isEmpty()) {
            mCustomDescriptions.put(instanceKey, description);
        }
        mWatcher.watch(object, "custom", instanceKey);
        notifyObjectWatched();
    }

    public int checkAndReport() {
        return checkAndReport(0L);
    }

    /**
     * maturityMs 0 counts every still-reachable object. Returns the number of new reports, not the
     * number of retained objects.
     */
    public int checkAndReport(long maturityMs) {
        List<RetainedObject> retained = mWatcher.checkRetained(maturityMs);
        if (retained.isEmpty()) {
            return 0;
        }

        // Group by (category, class). Each group yields one LeakInfo, and each signature
        // is reported at most once per process, even if several similar instances are
        // retained simultaneously.
        Map<String, List<RetainedObject>> groups = new HashMap<>();
        for (RetainedObject obj : retained) {
            String groupKey = obj.category + '|' + obj.className;
            List<RetainedObject> group = groups.get(groupKey);
            if (group == null) {
                group = new ArrayList<>();
                groups.put(groupKey, group);
            }
            group.add(obj);
        }

        int reported = 0;
        for (List<RetainedObject> group : groups.values()) {
            // Only the first instance's side data describes the group. group.size() carries the
            // instance count.
            RetainedObject head = group.get(0);
            String ownerClass = mOwnerClasses.get(head.key);
            LeakInfo info;
            if ("custom".equals(head.category)) {
                String description = mCustomDescriptions.get(head.key);
                info = LeakInfo.forCustom(head.className, description, group.size());
            } else if ("fragment_view".equals(head.category) && ownerClass != null) {
                info = LeakInfo.forFragmentView(head.className, ownerClass, group.size());
            } else {
                info = LeakInfo.forObjectFast(head.className, head.category, group.size());
            }
            // add() returns false for a signature already reported, so repeats are not sent but
            // are still dropped below.
            if (mReportedSignatures.add(info.signature)) {
                mSink.report(info);
                reported++;
            }
            // Every instance in the group stops being watched, reported or not, so it cannot be
            // regrouped on the next check.
            for (RetainedObject obj : group) {
                mWatcher.stopWatching(obj.key);
                mCustomDescriptions.remove(obj.key);
                mOwnerClasses.remove(obj.key);
            }
        }
        return reported;
    }
}
