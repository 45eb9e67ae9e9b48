/*
 * Static helpers that treat a null collection like an empty one, and copy an array into a list
 * that can grow.
 */
package com.vk.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/** Null-safe helpers for collections. */
public final class CollectionUtils {

    private CollectionUtils() {
    }

    public static boolean isNullOrEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /** The collection's size, 0 for null. */
    public static int size(Collection<?> collection) {
        return collection == null ? 0 : collection.size();
    }

    public static <T> ArrayList<T> toArrayList(T[] array) {
        // Arrays.asList gives a fixed-size view of the array; copying it into a new ArrayList lets
        // the caller add to it.
        return new ArrayList<>(Arrays.asList(array));
    }
}
