/*
 * Callback contract taking the snapshot of a completed transaction.
 */
package com.jalvibex.library.contracts.performance;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.jalvibex.library.TransactionSnapshot;

@Keep
public interface TransactionListener {
    void onTransactionCompleted(@NonNull TransactionSnapshot transaction);
}
