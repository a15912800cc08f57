/*
 * Immutable record of one analyzed leak: its signature, category and leaking class, retained count
 * and size, a library-leak flag, an optional GC root type and the reference chain. All fields are
 * final and set once in the constructor.
 */
package com.jalvibex.library.leak.deep;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An immutable projection of a confirmed, analyzed leak.
 */
public final class AnalyzedLeak {

    /**
     * A negative sentinel for retainedSizeBytes, so it cannot be mistaken for a real byte count,
     * which is never below zero.
     */
    public static final long SIZE_UNKNOWN = -1L;

    @NonNull
    public final String signature;
    @NonNull
    public final String category;
    @NonNull
    public final String leakingClass;     // e.g. com.x.Foo
    public final int retainedCount;
    /** Retained size in bytes, or {@link #SIZE_UNKNOWN} when not known. */
    public final long retainedSizeBytes;
    public final boolean libraryLeak;
    /** GC root type name, or null. */
    @Nullable
    public final String gcRootType;
    @NonNull
    public final List<RefChainElement> referenceChain;

    public AnalyzedLeak(@NonNull String signature,
                        @NonNull String category,
                        @NonNull String leakingClass,
                        int retainedCount,
                        long retainedSizeBytes,
                        boolean libraryLeak,
                        @Nullable String gcRootType,
                        @Nullable List<RefChainElement> referenceChain) {
        this.signature = signature;
        this.category = category;
        this.leakingClass = leakingClass;
        this.retainedCount = retainedCount;
        this.retainedSizeBytes = retainedSizeBytes;
        this.libraryLeak = libraryLeak;
        this.gcRootType = gcRootType;
        // The chain is copied into a new list and wrapped read-only, so later changes to the
        // caller's list do not show through. A null chain becomes an empty list, so this field is
        // never null.
        this.referenceChain = referenceChain == null
                ? Collections.<RefChainElement>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(referenceChain));
    }
}
