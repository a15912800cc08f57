/*
 * Declares an empty final class with no fields or methods.
 */
package com.jalvibex.library.ktor3;

/**
 * Final, so it cannot be subclassed; Java supplies a public no-argument constructor.
 */
public final class Ktor3Support {}
