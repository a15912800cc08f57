/*
 * Declares a callback invoked per entry with a long key and an EntryValue.
 */
package com.jalvibex.library.leak.internal;

public interface LongValueCallback {
   void onEntry(long key, EntryValue value);
}
