/*
 * Declares an empty public class with only the implicit default constructor.
 */
package com.jalvibex.library.shared.reflection;

public class ReflectionBypassHelper$InvokeStub {

}
