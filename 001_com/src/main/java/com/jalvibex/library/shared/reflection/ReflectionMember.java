/*
 * Declares status queries shared by reflection wrappers. The defaults describe a non-empty,
 * unbound, failure-resistant member that has not failed, and implementations override what
 * differs.
 */
package com.jalvibex.library.shared.reflection;

public interface ReflectionMember {
    default boolean hasFailed() {
        return false;
    }

    default boolean hasBoundObject() {
        return false;
    }

    default boolean isFailureResistant() {
        return true;
    }

    default boolean isEmpty() {
        return false;
    }
}
