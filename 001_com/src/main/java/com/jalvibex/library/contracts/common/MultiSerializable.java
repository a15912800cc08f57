/*
 * Marks types that support both Java serialization and Android parceling.
 */
package com.jalvibex.library.contracts.common;

import android.os.Parcelable;

import androidx.annotation.Keep;

import java.io.Serializable;

@Keep
public interface MultiSerializable extends Serializable, Parcelable {
}
