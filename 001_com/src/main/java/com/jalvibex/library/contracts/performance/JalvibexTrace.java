/*
 * Marker annotation, without members, for methods and constructors; class-file retention means
 * reflection cannot see it at run time.
 */
package com.jalvibex.library.contracts.performance;

import androidx.annotation.Keep;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR})
@Keep
public @interface JalvibexTrace {
}
