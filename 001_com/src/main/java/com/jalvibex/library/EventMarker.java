/*
 * Empty interface with no methods, so implementers gain only the type.
 */
package com.jalvibex.library;

public interface EventMarker {}
