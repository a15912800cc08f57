package com.jalvibex.library.shared.util;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.jalvibex.library.contracts.common.Predicate;
import com.jalvibex.library.contracts.common.Predicate2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Static helpers for null-tolerant checks, copies, index lookups and in-place reversal of arrays
 * and collections.
 */
public final class CollectionUtils {

    public static <T> boolean isNullOrEmpty(@Nullable T[] value) {
        return value == null || value.length == 0;
    }

    public static boolean isNullOrEmpty(@Nullable byte[] value) {
        return value == null || value.length == 0;
    }

    public static boolean isNullOrEmpty(@Nullable List<?> value) {
        return value == null || value.isEmpty();
    }

    @NonNull
    public static <T> Set<T> newConcurrentHashSet() {

        // Backed by a ConcurrentHashMap, so threads can add and remove without external locking;
        // null elements are rejected because that map does not accept null keys.
        return Collections.newSetFromMap(new ConcurrentHashMap<>());
    }

    @NonNull
    public static <T> Set<T> newWeakHashSet() {

        // Elements are held weakly and vanish once nothing else references them, so size and
        // contents can change between calls; the backing WeakHashMap is not synchronized.
        return Collections.newSetFromMap(new WeakHashMap<>());
    }

    public static <T> boolean contains(@NonNull T[] original, @Nullable T expected) {

        for (T item : original) {
            if (ObjectUtils.equals(item, expected)) {
                return true;
            }
        }

        return false;
    }

    @NonNull
    public static <T> List<T> toModifiableList(@NonNull T[] arrayToCopy) {

        // Arrays.asList is fixed-size and writes through to the array; copying into an ArrayList
        // allows add and remove and leaves the array untouched.
        return new ArrayList<>(Arrays.asList(arrayToCopy));
    }

    /**
     * Returns the index of the first match, or -1 when nothing matches or the list is empty.
     */
    public static <T> int getIndex(@NonNull List<? extends T> collection, @NonNull Predicate<T> predicate) {

        for (int i = 0; i < collection.size(); i++) {
            if (predicate.test(collection.get(i))) {
                return i;
            }
        }

        return -1;
    }

    /**
     * The given item is always passed as the second argument of the predicate.
     */
    public static <T> int getIndex(@NonNull List<? extends T> collection, @NonNull T item, @NonNull Predicate2<T, T> predicate) {


        for (int i = 0; i < collection.size(); i++) {
            if (predicate.test(collection.get(i), item)) {
                return i;
            }
        }

        return -1;
    }

    @Nullable
    public static <T> Set<T> getKeySetSafe(ConcurrentHashMap<T, ?> collection) {

        return collection == null ? null : collection.keySet();
    }

    public static <T> List<T> emptyToNull(@Nullable List<T> sourceItems) {

        // Only an empty list becomes null; null and non-empty lists are returned as given.
        return sourceItems != null && sourceItems.isEmpty() ? null : sourceItems;
    }

    /**
     * Method reverses values of the specified array. Note that this method does nothing if specified array is {@code null}
     *
     * @param values array to reverse
     */
    public static void reverse(Object[] values) {

        if (values == null) {
            return;
        }

        reverse(values, 0, values.length);
    }

    /**
     * Method reverses values of the specified array within specified start and end indexes.
     * Start is inclusive and end is exclusive.
     * This method does nothing if specified array is {@code null}
     *
     * @param values          array to reverse
     * @param start           index of first element in array to reverse
     * @param endExclusive    index of element next to last one to reverse
     */
    public static void reverse(@Nullable Object[] values, int start, int endExclusive) {

        if (values == null) {
            return;
        }

        // Out-of-range bounds are clamped rather than throwing: length 5, start -2, end 10
        // reverses indexes 0 to 4.
        start = Math.max(start, 0);
        endExclusive = Math.min(values.length, endExclusive);

        // Swaps from both ends toward the middle; start 1, end 4 swaps indexes 1 and 3 and leaves
        // 2 in place. When start is not below end, nothing changes.
        for (int i = endExclusive - 1, j = start; i > j; j++, i--) {

            Object t = values[i];
            values[i] = values[j];
            values[j] = t;
        }
    }

    @Nullable
    public static <K, V> Map<K, V> copyMap(@Nullable Map<K, V> sourceMap, @Nullable Map<K, V> targetDestination) {

        // A null target yields null even if the source has entries; a null source leaves the
        // target unchanged. The target is filled in place and returned.
        if (targetDestination == null) {
            return null;
        }

        if (sourceMap != null) {
            targetDestination.putAll(sourceMap);
        }

        return targetDestination;
    }
}
