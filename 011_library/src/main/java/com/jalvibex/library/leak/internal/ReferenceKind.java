/*
 * Names four kinds of reference location, from object fields and locals to array entries.
 */
package com.jalvibex.library.leak.internal;

public enum ReferenceKind {
    INSTANCE_FIELD,
    STATIC_FIELD,
    LOCAL,
    ARRAY_ENTRY
}
