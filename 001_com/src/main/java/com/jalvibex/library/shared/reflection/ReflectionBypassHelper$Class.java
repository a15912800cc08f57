/*
 * Declares an empty final class with only the implicit default constructor.
 */
package com.jalvibex.library.shared.reflection;

public final class ReflectionBypassHelper$Class {
}
