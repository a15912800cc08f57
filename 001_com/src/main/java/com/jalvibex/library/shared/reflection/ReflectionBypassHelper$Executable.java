/*
 * Declares an empty final subclass of the AccessibleObject class, adding no members of its own.
 */
package com.jalvibex.library.shared.reflection;

public final class ReflectionBypassHelper$Executable extends ReflectionBypassHelper$AccessibleObject {
}
