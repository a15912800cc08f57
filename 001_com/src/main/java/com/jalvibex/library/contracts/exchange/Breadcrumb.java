/*
 * Event that adds a category, message and optional key-value data map to its timestamp.
 */
package com.jalvibex.library.contracts.exchange;

import androidx.annotation.Keep;

import java.util.Map;

import javax.annotation.Nullable;

@Keep
public interface Breadcrumb extends Event {
    String getCategory();
    String getMessage();
    @Nullable Map<String, Object> getData();
}
