/*
 * Callback contract that receives transaction snapshots, through one method for completed
 * transactions and another for snapshots of transactions still active.
 */
package com.jalvibex.library.contracts.performance;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.jalvibex.library.TransactionSnapshot;

@Keep
public interface PerformanceDataConsumer {
    void onTransactionCompleted(@NonNull TransactionSnapshot snapshot);
    void onActiveTransactionSnapshot(@NonNull TransactionSnapshot snapshot);
}
