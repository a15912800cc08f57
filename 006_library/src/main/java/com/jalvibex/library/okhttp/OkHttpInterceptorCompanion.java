/*
 * Declares a final class with no members, which cannot be subclassed.
 */
package com.jalvibex.library.okhttp;

public final class OkHttpInterceptorCompanion {
}
