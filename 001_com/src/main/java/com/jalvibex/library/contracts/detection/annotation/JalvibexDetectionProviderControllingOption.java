/*
 * Runtime-retained annotation on types listing option names as strings; @Keep stops shrinkers
 * removing it, so reflection can still read it.
 */
package com.jalvibex.library.contracts.detection.annotation;

import androidx.annotation.Keep;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Keep
public @interface JalvibexDetectionProviderControllingOption {
    String[] value();
}
