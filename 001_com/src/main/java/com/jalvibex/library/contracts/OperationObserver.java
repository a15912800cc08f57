package com.jalvibex.library.contracts;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The OperationObserver interface notifies an observer when an operation starts and ends.
 */
@Keep
public interface OperationObserver {

    /**
     * Constant for categorizing a database operation.
     */
    String CATEGORY_DB = "db";


    /**
     * Constant for categorizing a preferences operation.
     */
    String CATEGORY_PREFS = "prefs";


    /**
     * Constant for categorizing a network operation.
     */
    String CATEGORY_NETWORK = "network";


    /**
     * Constant for categorizing a file read operation.
     */
    String CATEGORY_FILE_READ = "file.read";


    /**
     * Constant for categorizing a file write operation.
     */
    String CATEGORY_FILE_WRITE = "file.write";


    /**
     * Handler for operation start.
     *
     * @param category operation category.
     * @param scope operation scope.
     * @param info additional info which should define operation even further.
     */
    void onOperationStart(@NonNull String category, @NonNull String scope, @Nullable String info);


    /**
     * Handler for operation end.
     *
     * @param category operation category.
     * @param scope operation scope.
     * @param info additional info which should define operation even further.
     */
    void onOperationEnd(@NonNull String category, @NonNull String scope, @Nullable String info);
}
