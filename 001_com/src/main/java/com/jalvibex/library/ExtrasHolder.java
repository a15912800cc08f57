/*
 * Extends LifecycleCallback with one accessor that returns a raw, untyped HashMap of extras.
 */
package com.jalvibex.library;

import java.util.HashMap;

public interface ExtrasHolder extends LifecycleCallback
{
    public HashMap getExtras();
}
