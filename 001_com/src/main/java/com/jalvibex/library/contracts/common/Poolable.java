/*
 * Declares recycling plus recording an owning pool, which may be null.
 */
package com.jalvibex.library.contracts.common;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;

@Keep
public interface Poolable<T> {
    void recycle();
    void setOwningPool(@Nullable T pool);
}
