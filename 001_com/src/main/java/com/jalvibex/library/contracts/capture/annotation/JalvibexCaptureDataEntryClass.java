package com.jalvibex.library.contracts.capture.annotation;

import androidx.annotation.Keep;

import com.jalvibex.library.contracts.capture.JalvibexCaptureDataEntry;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This is read at runtime. The compiler only accepts JalvibexCaptureDataEntry subtypes as the value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Keep
public @interface JalvibexCaptureDataEntryClass {
    Class<? extends JalvibexCaptureDataEntry> value();
}
