/*
 * Declares one operation that collects a raw Map of counts from a HeapGraph.
 */
package com.jalvibex.library.leak.internal;

import java.util.Map;

public interface MapFinder {
    Map collectCounts(HeapGraph heapGraph);
}
