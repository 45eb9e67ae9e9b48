/*
 * Map-style helpers for Android sparse arrays: key lookup, bracket assignment and bulk copy.
 */
package com.vk.core.extensions

import android.util.SparseArray

fun <T> SparseArray<T>.containsKey(key: Int): Boolean = indexOfKey(key) >= 0

operator fun android.util.SparseIntArray.set(key: Int, value: Int) = put(key, value)

/**
 * Keys already present take the other array's values.
 */
fun <T> SparseArray<T>.addAll(other: SparseArray<T>) {
    for (i in 0 until other.size()) put(other.keyAt(i), other.valueAt(i))
}
