/*
 * Declares an empty public class with no members; the Executable class extends it.
 */
package com.jalvibex.library.shared.reflection;

public class ReflectionBypassHelper$AccessibleObject {
}
