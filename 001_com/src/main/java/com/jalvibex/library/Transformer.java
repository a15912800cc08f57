package com.jalvibex.library;

/**
 * Object conversion paired with a readiness query.
 */
public interface Transformer {
    Object transform(Object value);

    boolean isReady();
}
