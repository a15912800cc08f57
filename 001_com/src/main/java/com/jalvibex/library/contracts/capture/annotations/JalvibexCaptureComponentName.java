/*
 * Runtime-retained annotation for types, holding one string that reflective code reads; @Keep
 * keeps it through code shrinking.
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
public @interface JalvibexCaptureComponentName {
    String value();
}
