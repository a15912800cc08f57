/*
 * Declares one operation that returns a Kotlin Sequence of references read from a HeapObject.
 */
package com.jalvibex.library.leak.internal;

import kotlin.sequences.Sequence;
import shark.HeapObject;

public interface ReferenceSequencer {
    Sequence readReferences(HeapObject value);
}
