package com.jalvibex.library.leak.internal;

import java.io.Closeable;

/**
 * A {@link HeapGraph} that is also {@link Closeable}.
 *
 */
public interface CloseableHeapGraph extends HeapGraph, Closeable {

}
