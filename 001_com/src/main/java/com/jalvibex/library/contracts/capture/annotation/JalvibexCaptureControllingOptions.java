/*
 * Runtime-retained annotation for types whose value is a string array, readable through reflection
 * and kept through code shrinking by @Keep.
 */
package com.jalvibex.library.contracts.capture.annotation;

import androidx.annotation.Keep;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Keep
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface JalvibexCaptureControllingOptions {
    String[] value();
}
