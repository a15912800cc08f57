/*
 * Runtime-retained annotation on types giving a single name string, readable by reflection; @Keep
 * preserves it through shrinking and RestrictTo limits its use to the library.
 */
package com.jalvibex.library.contracts.detection.annotation;

import androidx.annotation.Keep;
import androidx.annotation.RestrictTo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Keep
@RestrictTo(RestrictTo.Scope.LIBRARY)
public @interface JalvibexDetectionProviderName {
    String value();
}
