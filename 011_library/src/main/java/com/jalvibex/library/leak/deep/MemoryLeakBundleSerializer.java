/*
 * Turns a LeakAnalysis plus run context into one JSON bundle string. serializeObjectLeak writes
 * the root fields, then a leaks array built by serializeLeak, an optional memory_snapshot built by
 * serializeSnapshot, and an analysis object carrying the hprof size, duration and truncation flag.
 * The helpers let JSONException rise to the single catch in serializeObjectLeak, which rethrows it
 * as an unchecked IllegalStateException, so callers never handle a checked exception. The class
 * keeps no state and cannot be instantiated.
 */
package com.jalvibex.library.leak.deep;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.leak.MemoryLeakMode;
import com.jalvibex.library.leak.common.LeakSeverity;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serializes a {@link LeakAnalysis} into the memory-leak JSON bundle (schema v1).
 */
public final class MemoryLeakBundleSerializer {

    /** Schema version written into every bundle. */
    public static final int SCHEMA_VERSION = 1;

    private static final String FAMILY_OBJECT = "object";
    private static final String DETECTOR_WATCHER = "watcher";

    @NonNull
    public static String serializeObjectLeak(@NonNull MemoryLeakMode mode,
                                             @NonNull LeakSeverity severity,
                                             @NonNull String trigger,
                                             @NonNull LeakAnalysis analysis,
                                             @Nullable MemorySnapshot memorySnapshot) {
        try {
            JSONObject root = new JSONObject();
            root.put("schema_version", SCHEMA_VERSION);
            root.put("family", FAMILY_OBJECT);
            // Any mode whose isDeep() is true is written as "deep"; every other mode collapses to
            // "fast".
            root.put("mode", mode.isDeep() ? "deep" : "fast");
            root.put("detector", DETECTOR_WATCHER);
            root.put("trigger", trigger);
            // Locale.US keeps the lowercased value independent of the device locale, so FAIR
            // always becomes "fair".
            root.put("severity", severity.name().toLowerCase(Locale.US));

            JSONArray leaksArray = new JSONArray();
            // Leaks are written in the order analysis.leaks holds them.
            for (AnalyzedLeak leak : analysis.leaks) {
                leaksArray.put(serializeLeak(leak));
            }
            root.put("leaks", leaksArray);

            // With no snapshot the key is left out rather than written as null.
            if (memorySnapshot != null) {
                root.put("memory_snapshot", serializeSnapshot(memorySnapshot));
            }

            JSONObject analysisMeta = new JSONObject();
            analysisMeta.put("hprof_size_bytes", analysis.hprofSizeBytes);
            analysisMeta.put("duration_ms", analysis.durationMs);
            analysisMeta.put("truncated", analysis.truncated);
            root.put("analysis", analysisMeta);

            return root.toString();
        } catch (JSONException e) {
            // Should never happen with well-formed inputs.
            throw new IllegalStateException("Failed to build memory-leak bundle", e);
        }
    }

    @NonNull
    private static JSONObject serializeLeak(@NonNull AnalyzedLeak leak) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("signature", leak.signature);
        obj.put("category", leak.category);
        obj.put("leaking_class", leak.leakingClass);
        obj.put("retained_count", leak.retainedCount);
        // The size key is left out when retainedSizeBytes is -1, so readers must treat it as
        // optional.
        if (leak.retainedSizeBytes != -1L) {
            obj.put("retained_size_bytes", leak.retainedSizeBytes);
        }
        obj.put("library_leak", leak.libraryLeak);
        // A null GC root type likewise drops the key instead of writing null.
        if (leak.gcRootType != null) {
            obj.put("gc_root_type", leak.gcRootType);
        }
        JSONArray chain = new JSONArray();
        for (RefChainElement el : leak.referenceChain) {
            JSONObject e = new JSONObject();
            e.put("holder_class", el.holderClass);
            e.put("ref_field", el.refField);
            // Kind is written as its lowercase json string, e.g. STATIC becomes "static"; hops
            // keep the order of referenceChain.
            e.put("ref_kind", el.kind.json);
            chain.put(e);
        }
        obj.put("reference_chain", chain);
        return obj;
    }

    @NonNull
    private static JSONObject serializeSnapshot(@NonNull MemorySnapshot snapshot) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("java_heap_used", snapshot.javaHeapUsed);
        obj.put("java_heap_max", snapshot.javaHeapMax);
        obj.put("native_heap", snapshot.nativeHeap);
        obj.put("thread_count", snapshot.threadCount);
        obj.put("low_memory", snapshot.lowMemory);
        return obj;
    }

    private MemoryLeakBundleSerializer() {
    }
}
