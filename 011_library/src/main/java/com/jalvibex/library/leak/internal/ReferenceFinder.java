/*
 * Declares one operation that collects a raw Set of references from a HeapGraph.
 */
package com.jalvibex.library.leak.internal;

import java.util.Set;

public interface ReferenceFinder {
    Set findReferences(HeapGraph heapGraph);
}
