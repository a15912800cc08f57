package com.jalvibex.library.contracts.capture.annotations;

import androidx.annotation.Keep;

import com.jalvibex.library.contracts.capture.JalvibexCaptureDataEntry;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Read reflectively on a type; the compiler accepts only JalvibexCaptureDataEntry or its subclasses
 * as value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Keep
public @interface JalvibexCaptureComponentDataEntryType {
    Class<? extends JalvibexCaptureDataEntry> value();
}
