/*
 * Declares a callback that receives a record's header, its position and its body.
 */
package com.jalvibex.library.leak.internal;

public interface RecordCallback {
   void onRecord(RecordHeader header, long position, RecordBody body);
}
