/*
 * Contract to subscribe and unsubscribe Callback listeners and emit events, with an overload
 * taking a non-null Handler.
 */
package com.jalvibex.library.contracts.common;

import android.os.Handler;

import androidx.annotation.NonNull;

public interface EventEmitter<T> {
    void subscribe(Callback<T> callback);

    void unsubscribe(Callback<T> callback);

    void emit(T event);

    void emit(@NonNull Handler handler, T event);
}
