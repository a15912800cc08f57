/*
 * Runtime-retained annotation for types, carrying a component name string that reflection can
 * read; @Keep keeps it through code shrinking.
 */
package com.jalvibex.library.contracts.capture.annotation;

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
