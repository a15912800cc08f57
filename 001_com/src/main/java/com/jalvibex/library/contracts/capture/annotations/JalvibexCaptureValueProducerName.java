/*
 * Carries one string on a type, retained at runtime for reflective lookup and protected from
 * shrinking by @Keep.
 */
package com.jalvibex.library.contracts.capture.annotations;

import androidx.annotation.Keep;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Keep
public @interface JalvibexCaptureValueProducerName {
    String value();
}
