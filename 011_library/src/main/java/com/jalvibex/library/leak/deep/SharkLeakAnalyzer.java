package com.jalvibex.library.leak.deep;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import shark.AndroidObjectInspectors;
import shark.AndroidReferenceMatchers;
import shark.CloseableHeapGraph;
import shark.FilteringLeakingObjectFinder;
import shark.HeapAnalysis;
import shark.HeapAnalysisFailure;
import shark.HeapAnalysisSuccess;
import shark.HeapAnalyzer;
import shark.HeapField;
import shark.HeapGraph;
import shark.HeapObject;
import shark.HprofHeapGraph;
import shark.HprofIndex;
import shark.Leak;
import shark.LeakTrace;
import shark.LeakTraceReference;
import shark.LeakingObjectFinder;
import shark.LibraryLeak;
import shark.MetadataExtractor;
import shark.OnAnalysisProgressListener;

/**
 * Analyzes a heap dump with Shark: finds the objects that the SDK's own
 * {@link com.jalvibex.library.leak.watch.KeyedWeakReference}s watch under one of the retained keys,
 * and the destroyed activities, fragments and cleared view models that Shark's inspectors flag, and
 * turns the shortest path from a GC root to each of them into an {@link AnalyzedLeak}.
 */
public final class SharkLeakAnalyzer implements LeakAnalyzer {

    private static final String KEYED_WEAK_REFERENCE = "com.jalvibex.library.leak.watch.KeyedWeakReference";

    @NonNull
    @Override
    public LeakAnalysis analyze(@NonNull File hprofFile, @NonNull Set<String> leakKeys) throws Exception {
        final long start = System.currentTimeMillis();
        final Map<String, String> categoryByClass = new HashMap<>();
        final LeakingObjectFinder inspected = new FilteringLeakingObjectFinder(
                AndroidObjectInspectors.Companion.getAppLeakingObjectFilters());
        final LeakingObjectFinder finder = graph -> {
            final Set<Long> ids = findWatchedObjects(graph, leakKeys, categoryByClass);
            // A reported leak is no longer watched when the dump runs: destroyed activities, fragments
            // and cleared view models are found by their own state.
            for (Long id : inspected.findLeakingObjectIds(graph)) {
                final HeapObject object = graph.findObjectById(id);
                if (ids.add(id) && object instanceof HeapObject.HeapInstance) {
                    final HeapObject.HeapInstance instance = (HeapObject.HeapInstance) object;
                    categoryByClass.putIfAbsent(instance.getInstanceClassName(), categoryOf(instance));
                }
            }
            return ids;
        };
        final HeapAnalysis result;
        try (CloseableHeapGraph graph = HprofHeapGraph.Companion.openHeapGraph(hprofFile, null,
                HprofIndex.Companion.defaultIndexedGcRootTags())) {
            result = new HeapAnalyzer(OnAnalysisProgressListener.Companion.getNO_OP()).analyze(hprofFile, graph, finder,
                    AndroidReferenceMatchers.Companion.getAppDefaults(), false,
                    AndroidObjectInspectors.Companion.getAppDefaults(), MetadataExtractor.Companion.getNO_OP());
        }
        if (result instanceof HeapAnalysisFailure) {
            throw ((HeapAnalysisFailure) result).getException();
        }
        final List<AnalyzedLeak> leaks = new ArrayList<>();
        final HeapAnalysisSuccess success = (HeapAnalysisSuccess) result;
        final List<Leak> all = new ArrayList<>(success.getApplicationLeaks());
        all.addAll(success.getLibraryLeaks());
        for (Leak leak : all) {
            final LeakTrace trace = leak.getLeakTraces().get(0);
            final String leakingClass = trace.getLeakingObject().getClassName();
            final List<RefChainElement> chain = new ArrayList<>();
            for (LeakTraceReference reference : trace.getReferencePath()) {
                chain.add(new RefChainElement(reference.getOriginObject().getClassName(),
                        reference.getReferenceName(), kindOf(reference.getReferenceType())));
            }
            final String category = categoryByClass.get(leakingClass);
            leaks.add(new AnalyzedLeak(leak.getSignature(), category != null ? category : "custom", leakingClass,
                    leak.getLeakTraces().size(), AnalyzedLeak.SIZE_UNKNOWN, leak instanceof LibraryLeak,
                    trace.getGcRootType().getDescription(), chain));
        }
        return new LeakAnalysis(leaks, hprofFile.length(), System.currentTimeMillis() - start, false);
    }

    /**
     * The referents of the KeyedWeakReferences whose key is one of {@code leakKeys}; Shark's own finder
     * looks for its own reference class, not the SDK's. A stripped dump (see HprofStripper) has the
     * text of every string masked: its keys can't be compared, so every watched reference that still
     * holds its object counts, and the category comes from the keys asked for.
     */
    @NonNull
    private static Set<Long> findWatchedObjects(@NonNull HeapGraph graph, @NonNull Set<String> leakKeys,
                                                @NonNull Map<String, String> categoryByClass) {
        final Set<Long> ids = new HashSet<>();
        // Every class of that name: a process with more than one class loader can hold several.
        for (Iterator<HeapObject.HeapInstance> it = graph.getInstances().iterator(); it.hasNext(); ) {
            final HeapObject.HeapInstance reference = it.next();
            if (!KEYED_WEAK_REFERENCE.equals(reference.getInstanceClassName())) {
                continue;
            }
            final String key = readString(reference.get(KEYED_WEAK_REFERENCE, "key"));
            if (key == null || !leakKeys.contains(key) && !isMasked(key)) {
                continue;
            }
            final HeapField referent = reference.get("java.lang.ref.Reference", "referent");
            final Long id = referent != null ? referent.getValue().getAsObjectId() : null;
            if (id == null || id == 0L) {
                continue;
            }
            ids.add(id);
            final HeapObject referentObject = graph.findObjectById(id);
            final String className = referentObject instanceof HeapObject.HeapInstance
                    ? ((HeapObject.HeapInstance) referentObject).getInstanceClassName() : null;
            String category = readString(reference.get(KEYED_WEAK_REFERENCE, "category"));
            if (category == null || isMasked(category)) {
                category = commonCategory(leakKeys);
            }
            if (className != null && category != null) {
                categoryByClass.put(className, category);
            }
        }
        return ids;
    }

    private static String categoryOf(@NonNull HeapObject.HeapInstance instance) {
        if (instance.instanceOf("android.app.Activity")) {
            return "activity";
        }
        if (instance.instanceOf("androidx.fragment.app.Fragment") || instance.instanceOf("android.app.Fragment")) {
            return "fragment";
        }
        return instance.instanceOf("androidx.lifecycle.ViewModel") ? "view_model" : "custom";
    }

    /** Shark's stripper replaces the content of char and byte arrays with '?'. */
    private static boolean isMasked(@NonNull String text) {
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != '?') {
                return false;
            }
        }
        return !text.isEmpty();
    }

    /** The category part ("activity" of "activity@1234") that all keys share, or null. */
    private static String commonCategory(@NonNull Set<String> leakKeys) {
        String common = null;
        for (String key : leakKeys) {
            final String category = key.substring(0, Math.max(0, key.indexOf('@')));
            if (common != null && !common.equals(category)) {
                return null;
            }
            common = category;
        }
        return common;
    }

    private static String readString(HeapField field) {
        return field != null ? field.getValue().readAsJavaString() : null;
    }

    @NonNull
    private static RefChainElement.Kind kindOf(@NonNull LeakTraceReference.ReferenceType type) {
        switch (type) {
            case STATIC_FIELD:
                return RefChainElement.Kind.STATIC;
            case ARRAY_ENTRY:
                return RefChainElement.Kind.ARRAY;
            case LOCAL:
                return RefChainElement.Kind.LOCAL;
            default:
                return RefChainElement.Kind.INSTANCE;
        }
    }
}
