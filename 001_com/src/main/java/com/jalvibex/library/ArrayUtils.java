/*
 * Null-tolerant helpers for arrays and lists: emptiness checks, a weakly held set, index lookup
 * through an ObjectPairMatcher, and in-place reversal of a whole array or a clamped range.
 */
package com.jalvibex.library;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ArrayUtils {
  public static boolean isEmptyArray(Object[] array) {
    return array == null || array.length == 0;
  }

  public static boolean isEmptyBytes(byte[] array) {
    return array == null || array.length == 0;
  }

  public static boolean isEmptyList(List list) {
    return list == null || list.isEmpty();
  }

  public static Set newWeakSet() {
    return Collections.newSetFromMap(new WeakHashMap<>());
  }

  /**
   * Scans in order and returns the first index where matcher.matches(item, matchObj) holds, with
   * the list item passed first, or -1 if none does; list and matcher must not be null.
   */
  public static int indexOfMatch(List list, Object matchObj, ObjectPairMatcher matcher) {
    for (int i = 0; i < list.size(); i++) {
      Object item = list.get(i);

      if (matcher.matches(item, matchObj)) {
        return i;
      }
    }

    return -1;
  }

  public static Set keysOf(ConcurrentHashMap map) {
    if (map == null) return null;

    return map.keySet();
  }

  public static List nullIfEmpty(List list) {
    if (isEmptyList(list)) return null;

    return list;
  }

  public static void reverse(Object[] arr) {
    if (arr == null) return;

    reverseRange(arr, 0, arr.length);
  }

  /**
   * Clamps start to 0 and end to arr.length, with end exclusive; e.g. length 5 and range (1, 10)
   * swap index 1 with 4 and 2 with 3.
   */
  public static void reverseRange(Object[] arr, int start, int end) {
    if (arr == null) return;

    int i = Math.max(start, 0);
    int j = Math.min(arr.length, end) - 1;

    while (j > i) {
      Object tmp = arr[j];
      arr[j] = arr[i];
      arr[i] = tmp;
      j--;
      i++;
    }
  }
}
